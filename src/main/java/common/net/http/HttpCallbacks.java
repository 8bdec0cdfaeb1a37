package common.net.http;

import com.belbeza.okhttp.ResponseCallback;

import http.HttpCall;
import okhttp3.Call;

public class HttpCallbacks {

    /** A string answer, on the main thread, under the names the search screens use. */
    public static abstract class StringCallback extends ResponseCallback.StringCallback {

        public abstract void onError(HttpCall call, Exception e);

        public abstract void onResponse(String response, HttpCall call);

        @Override
        public void onSuccess(String response, Call call) {
            onResponse(response, new HttpCall(call));
        }

        @Override
        public void onFailure(Call call, Exception e) {
            onError(new HttpCall(call), e);
        }
    }
}
