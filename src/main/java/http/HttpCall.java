package http;

import okhttp3.Call;

/** The call a search callback is answered for: the okhttp Call it ran on. */
public class HttpCall {
    private final Call call;

    public HttpCall(Call call) {
        this.call = call;
    }

    public boolean isCanceled() {
        return call.isCanceled();
    }
}
