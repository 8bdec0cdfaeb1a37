package common.net.http;

import com.belbeza.okhttp.RequestParams;

/** The client facts a search request sends (MyApplication.createSign), as RequestParams holds them. */
public class RequestSign extends RequestParams {

    public RequestSign(RequestParams params) {
        key = params.key;
        value = params.value;
        type = params.type;
        title = params.title;
        remark = params.remark;
        extra = params.extra;
    }
}
