/*
 * Posts schoolId to the room API's GetTeacherList path and turns the answer's "teachers" array
 * into Teacher objects, in the array's order, for the listener.
 */
package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.mibevel.PrimaryClassPhone.model.teacher.Teacher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The teachers who can hold a live class, those of one school when schoolId is given.
 */
public class TeacherListRequest extends RoomRequest<List> {

    public TeacherListRequest(RequestQueue queue, String schoolId, Response.Listener<List> listener) {
        // A null schoolId goes out as an empty value.
        super("/room/GetTeacherList", null, listener, "schoolId", schoolId);
    }

    @Override
    List parse(JSONObject json) {
        List<Teacher> teachers = new ArrayList<Teacher>();
        JSONArray list = json.optJSONArray("teachers");
        // optJSONArray gives null when "teachers" is missing or not an array; the null check then
        // ends the loop at once, so the listener gets an empty list rather than an error.
        for (int i = 0; list != null && i < list.length(); i++) {
            // An entry that is not a JSON object reaches the Teacher constructor as null.
            teachers.add(new Teacher(list.optJSONObject(i)));
        }
        return teachers;
    }
}
