package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.mibevel.PrimaryClassPhone.model.room.Room;

import org.json.JSONObject;

/**
 * Creates the live class on the server for an IM group just made: the answer has "code" ("200"
 * when created) and "msg".
 */
public class CreateGroupRequest extends RoomRequest<JSONObject> {

    public CreateGroupRequest(RequestQueue queue, Room room, Response.ErrorListener errorListener,
            Response.Listener<JSONObject> listener) {
        super("/room/CreateRoom", errorListener, listener, "groupId", room.getGroupId(), "teacherId", room.getTeacherId(),
                "name", room.getName(), "countryCode", room.getCountryCode(), "startTime", room.getStartTime(),
                "maxMembers", String.valueOf(room.getMaxMembers()));
    }

    @Override
    JSONObject parse(JSONObject json) {
        return json;
    }
}
