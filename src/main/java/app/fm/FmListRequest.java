/*
 * Sends a signed request to the /fm/getlist path under baseUrl, carrying classid next to the time,
 * pkey and config fields, and returns the result of FileUtils.request.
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

public class FmListRequest {

    private String baseUrl;
    private RequestParams config;
    private String classId;

    /**
     * classId comes last here, after baseUrl and config.
     */
    public FmListRequest(String baseUrl, RequestParams config, String classId) {
        this.config = config;
        this.baseUrl = baseUrl;
        this.classId = classId;
    }

    /**
     * 构建请求参数
     */
    private Map<String, String> buildParams() {
        // Without config no map is built, and FileUtils.request receives null.
        if (this.config == null) {
            return null;
        }

        Map<String, String> params = new HashMap<String, String>();

        String time = DateUtils.formatFullDateTime(new Date());
        // pkey depends on the time value sent next to it, so both are computed from one Date.
        String key = Crypto.sign(time + AppConfig.getInstance().getValue("sign"));

        params.put("pkey", key);
        params.put("classid", classId);
        params.put("time", time);
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String request() {
        return FileUtils.request(this.baseUrl + "/fm/getlist",
                buildParams());
    }
}
