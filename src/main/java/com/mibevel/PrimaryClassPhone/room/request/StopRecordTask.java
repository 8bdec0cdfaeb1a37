/*
 * Sends a signed POST to the room API's StopRecord path carrying only confId, and hands the
 * server's JSON answer to the listener as it came.
 */
package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Stops recording the conference. The answer's "code" is 200 on success.
 */
public class StopRecordTask extends RoomRequest<JSONObject> {

    public StopRecordTask(RequestQueue queue, String confId, Response.Listener<JSONObject> listener) {
        // A null confId is sent as an empty value and adds nothing to the signed digest.
        super("/room/StopRecord", null, listener, "confId", confId);
    }

    @Override
    JSONObject parse(JSONObject json) {
        // Nothing is picked out, so the listener reads "code" itself.
        return json;
    }
}
