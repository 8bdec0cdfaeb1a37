package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.mibevel.PrimaryClassPhone.model.room.Room;

import org.json.JSONObject;

/**
 * The coming live class: the shelf asks with the live course's book id, the room form with the
 * country code. The listener gets null when there is none.
 */
public class RoomInfoRequest extends RoomRequest<Room> {

    public RoomInfoRequest(RequestQueue queue, String key, Response.Listener<Room> listener) {
        super("/room/GetRoomInfo", null, listener, "key", key);
    }

    @Override
    Room parse(JSONObject json) {
        JSONObject room = json.optJSONObject("room");
        return room == null ? null : new Room(room);
    }
}
