/*
 * Asks the room server at /room/LeaveMic to stop one account speaking in the conference confId,
 * sending both under those keys. The server's JSON answer is handed unchanged to the listener.
 */
package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * 下麦：不再允许该账号在会议中发言. The answer's "code" is 200 on success.
 */
public class LeaveMicTask extends RoomRequest<JSONObject> {

    public LeaveMicTask(RequestQueue queue, String confId, String account, Response.ErrorListener errorListener,
            Response.Listener<JSONObject> listener) {
        super("/room/LeaveMic", errorListener, listener, "confId", confId, "account", account);
    }

    @Override
    JSONObject parse(JSONObject json) {
        return json;
    }
}
