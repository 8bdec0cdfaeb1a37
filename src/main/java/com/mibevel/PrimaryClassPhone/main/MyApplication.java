package com.mibevel.PrimaryClassPhone.main;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.RequestQueue;
import com.base.BaseApplication;
import com.belbeza.okhttp.RequestParams;
import com.mibevel.PrimaryClassPhone.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import common.net.http.RequestSign;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: its activity stack and exit, the login flag, the request parameters every
 * request sends, Volley request queues and the image loader.
 */
public class MyApplication extends BaseApplication {

    /** The login flag: set when a user logs in or registers, cleared on logout. */
    public static boolean isInitialized;
    public static boolean hideRecommend;
    public static boolean restrictedMode;
    /** Sent as the User-Agent of every request. */
    public static String appChannel;

    private static MyApplication instance;

    private final ActivityStack activityStack = new ActivityStack();
    private IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isInitialized = false;
        appChannel = getString(R.string.app_channel);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /** The WeChat API the app shares and pays through. */
    public static IWXAPI getWxApi() {
        return instance.wxApi;
    }

    public static IWXAPI getWXApi() {
        return getWxApi();
    }

    public ActivityStack getActivityStack() {
        return activityStack;
    }

    public void removeActivity(Activity activity) {
        activityStack.removeActivity(activity);
    }

    /** Removes the screens of that class name from the stack. */
    public void removeActivity(String name) {
        for (Activity activity : new ArrayList<>(activityStack.getActivities())) {
            if (activity.getClass().getSimpleName().equals(name)) {
                activityStack.removeActivity(activity);
            }
        }
    }

    public void cancelRequests(String tag) {
        cancelPendingRequests(tag);
    }

    /** Finishes every screen of the app. */
    public static void exit() {
        if (instance != null) {
            instance.activityStack.finishAll();
        }
    }

    public static void exitApp() {
        exit();
    }

    /** The client facts every request sends; the caller sets key to the device id. */
    public static RequestParams getRequestParams(String random) {
        RequestParams params = new RequestParams();
        try {
            PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
            params.value = info.versionName;
            params.remark = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            params.value = "";
            params.remark = "";
        }
        params.extra = instance.getPackageName();
        params.title = instance.getString(R.string.app_key);
        params.type = random;
        return params;
    }

    public static RequestParams createRequestParams(String random) {
        return getRequestParams(random);
    }

    /** The same client facts for the search requests. */
    public static RequestSign createSign(String random) {
        return new RequestSign(getRequestParams(random));
    }

    /** The app's Volley request queue; the argument is the caller's random key. */
    public static RequestQueue newRequestQueue(String key) {
        return instance.getRequestQueue();
    }

    public static RequestQueue getRequestQueue(String key) {
        return newRequestQueue(key);
    }

    public static RequestQueue createRequestOption(String key) {
        return newRequestQueue(key);
    }

    /** The open screens, in the order they were created. */
    public static class ActivityStack {
        private final List<Activity> activities = new ArrayList<>();

        public void addActivity(Activity activity) {
            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        }

        public void removeActivity(Activity activity) {
            activities.remove(activity);
        }

        public List<Activity> getActivities() {
            return activities;
        }

        public void finishAll() {
            for (Activity activity : new ArrayList<>(activities)) {
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
            activities.clear();
        }
    }
}
