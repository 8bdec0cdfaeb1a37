/*
 * Sends a signed request that carries bookid to the /fm/GetFm path under baseUrl and returns the
 * string from FileUtils.request.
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

public class FmDetailRequest {

    private String baseUrl;
    private RequestParams config;
    private String bookId;

    /**
     * The argument order is bookId, baseUrl, config, unlike the other request classes, which take
     * baseUrl first.
     */
    public FmDetailRequest(String bookId, String baseUrl, RequestParams config) {
        this.config = config;
        this.baseUrl = baseUrl;
        this.bookId = bookId;
    }

    /**
     * 构建请求参数
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<String, String>();

        String time = DateUtils.formatFullDateTime(new Date());
        String key = Crypto.sign(time + AppConfig.getInstance().getValue("sign"));

        params.put("pkey", key);
        params.put("bookid", bookId);
        params.put("time", time);
        // RequestParams fields go out under other names: value as appVersion, title as appkey and
        // type as random.
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String request() {
        return FileUtils.request(this.baseUrl + "/fm/GetFm",
                buildParams());
    }
}
