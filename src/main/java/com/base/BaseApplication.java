package com.base;

import android.app.Application;
import android.content.Context;

import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application base: the one instance, its context, and the shared Volley request queue.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new UrlNetwork());
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * Volley's network over HttpURLConnection, as its BasicNetwork and HurlStack do it on API 9+.
     * Those classes (and Volley.newRequestQueue) also name the old HttpClient API, whose classes a
     * JVM (Robolectric) cannot load.
     */
    static class UrlNetwork implements Network {
        @Override
        public NetworkResponse performRequest(Request<?> request) throws VolleyError {
            long start = System.currentTimeMillis();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                connection.setConnectTimeout(request.getTimeoutMs());
                connection.setReadTimeout(request.getTimeoutMs());
                connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = connection.getResponseCode();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                }
                List<Header> headers = new ArrayList<Header>();
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    for (String value : field.getKey() == null ? new ArrayList<String>() : field.getValue()) {
                        headers.add(new Header(field.getKey(), value));
                    }
                }
                NetworkResponse response = new NetworkResponse(status, data.toByteArray(), false,
                        System.currentTimeMillis() - start, headers);
                if (status < 200 || status > 299) {
                    throw new ServerError(response);
                }
                return response;
            } catch (IOException e) {
                throw new NoConnectionError(e);
            }
        }
    }

    public void cancelPendingRequests(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
