package com.mibevel.PrimaryClassPhone.room.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.base.AppConfig;
import com.base.BaseApplication;
import com.belbeza.okhttp.RequestParams;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.DateUtils;

import crypto.Crypto;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * A form POST to the app server's room API, signed like the app's other requests: pkey is the
 * digest of the given values in order, the time and the sign. The JSON answer is turned into the
 * result by parse. The requests' constructors take the Volley queue their caller made; the
 * caller adds the request to the app's queue itself.
 */
abstract class RoomRequest<T> extends Request<T> {
    private final Response.Listener<T> listener;
    private final Map<String, String> params = new HashMap<String, String>();

    /** pairs: name, value, name, value … (a null value is sent empty). */
    RoomRequest(String path, Response.ErrorListener errorListener, Response.Listener<T> listener, String... pairs) {
        super(Method.POST, BaseApplication.getAppContext().getString(R.string.PRODUCTION_DOMAIN_URL) + path, errorListener);
        this.listener = listener;
        StringBuilder signed = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            params.put(pairs[i], value);
            signed.append(value);
        }
        String time = DateUtils.formatFullDateTime(new Date());
        RequestParams config = MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
        params.put("time", time);
        params.put("pkey", Crypto.hash(signed + time + AppConfig.getInstance().getString("sign")));
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    abstract T parse(JSONObject json) throws JSONException;

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            return Response.success(parse(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
