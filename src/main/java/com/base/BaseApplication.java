/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * before that and getAppContext throws. The Volley queue is created on first use. Requests are
 * tagged so cancelPendingRequests can cancel them by tag, and cancelling before any queue exists
 * does nothing.
 */
package com.base;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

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
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(String tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
