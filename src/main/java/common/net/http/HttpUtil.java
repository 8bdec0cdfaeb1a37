package common.net.http;

import com.belbeza.okhttp.HttpHelper;

import java.util.Map;

/** The search screens' name for the app's HTTP client, com.belbeza.okhttp.HttpHelper. */
public class HttpUtil {

    public static void get(String url, String tag, HttpCallbacks.StringCallback callback) {
        HttpHelper.get(url, tag, callback);
    }

    public static void post(String url, Map<String, String> params, String tag, HttpCallbacks.StringCallback callback) {
        HttpHelper.post(url, params, tag, callback);
    }
}
