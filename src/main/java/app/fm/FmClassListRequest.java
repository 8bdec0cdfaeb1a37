/*
 * Builds a signed parameter map from a RequestParams and passes it to FileUtils.request for the
 * class list path under baseUrl, returning that call's string result.
 */
package app.fm;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.FileUtils;
import app.crypto.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FmClassListRequest {

    private String baseUrl;
    private RequestParams config;

    public FmClassListRequest(String baseUrl, RequestParams config) {
        this.config = config;
        this.baseUrl = baseUrl;
    }

    /**
     * 构建请求参数
     */
    private Map<String, String> buildParams() {
        // A null config yields a null map, and that null is handed to FileUtils.request as is.
        if (this.config == null) {
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();

        String time = DateUtils.formatFullDateTime(new Date());
        // The signature covers the exact time string that is also sent as time, so both must come
        // from this single Date.
        String key = Crypto.sign(time + AppConfig.getInstance().getValue("sign"));

        params.put("pkey", key);
        params.put("time", time);
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String request() {
        return FileUtils.request(this.baseUrl + "/fm/getclasslist",
                buildParams());
    }
}
