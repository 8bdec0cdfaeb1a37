package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Turns the conference's volume up ("true") or down ("false") one step. The answer's "code" is 200
 * on success.
 */
public class VolumeTask extends RoomRequest<JSONObject> {

    public VolumeTask(RequestQueue queue, String confId, String up, Response.Listener<JSONObject> listener) {
        super("/room/Volume", null, listener, "confId", confId, "up", up);
    }

    @Override
    JSONObject parse(JSONObject json) {
        return json;
    }
}
