/*
 * Asks the room server at /room/GrantMic to let one account speak in the conference confId,
 * sending both under those keys. The server's JSON answer is handed unchanged to the listener.
 */
package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * 上麦：允许该账号在会议中发言. The answer's "code" is 200 on success.
 */
public class GrantMicRequest extends RoomRequest<JSONObject> {

    public GrantMicRequest(RequestQueue queue, String confId, String account, Response.ErrorListener errorListener,
            Response.Listener<JSONObject> listener) {
        super("/room/GrantMic", errorListener, listener, "confId", confId, "account", account);
    }

    @Override
    JSONObject parse(JSONObject json) {
        return json;
    }
}
