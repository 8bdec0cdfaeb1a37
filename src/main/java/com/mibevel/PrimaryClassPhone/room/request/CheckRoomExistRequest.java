package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Whether the room still exists on the server: the listener gets "200" when it does.
 */
public class CheckRoomExistRequest extends RoomRequest<String> {

    public CheckRoomExistRequest(RequestQueue queue, String roomId, Response.Listener<String> listener) {
        super("/room/CheckRoomExist", null, listener, "roomId", roomId);
    }

    @Override
    String parse(JSONObject json) {
        return json.optString("code");
    }
}
