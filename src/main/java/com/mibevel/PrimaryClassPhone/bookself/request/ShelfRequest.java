package com.mibevel.PrimaryClassPhone.bookself.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.utils.DateUtils;
import com.utils.StringUtils;

import crypto.Crypto;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * A Volley GET to the app server whose answer is parsed on Volley's thread and delivered on the
 * main thread.
 */
public abstract class ShelfRequest<T> extends Request<T> {

    private final Response.Listener<T> listener;

    protected ShelfRequest(String url, Response.ErrorListener errorListener, Response.Listener<T> listener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    /** The server's address (PRODUCTION_DOMAIN_URL). */
    protected static String domain() {
        return MyApplication.getInstance().getString(R.string.PRODUCTION_DOMAIN_URL);
    }

    /** The client facts every request sends. */
    protected static RequestParams client() {
        return MyApplication.getRequestParams(String.valueOf(new Random().nextLong()));
    }

    /**
     * PRODUCTION_DOMAIN_URL + path, signed as the app's requests are: pkey = MD5 of the time and
     * the sign value; the client facts go along.
     */
    protected static String signedUrl(String path) {
        String time = DateUtils.formatFullDateTime(new Date());
        RequestParams client = client();
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("time", time);
        params.put("pkey", Crypto.encrypt(time + AppConfig.getInstance().getString("sign")));
        params.put("appVersion", client.value);
        params.put("appVersionCode", client.remark);
        params.put("packageName", client.extra);
        params.put("appkey", client.title);
        params.put("random", client.type);
        return StringUtils.request(domain() + path, params);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            return Response.success(parse(new String(response.data, "UTF-8")),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    protected abstract T parse(String body) throws Exception;

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
