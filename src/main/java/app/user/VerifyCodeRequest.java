/*
 * Builds the URL that asks the server to send an SMS verification code to a mobile number, with
 * the parameters handed to StringUtils.buildUrl together with the endpoint. The pkey is computed
 * from mobile, the current time and the configured "sign" value.
 */
package app.user;

import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.base.AppConfig;

import app.log.Log;
import crypto.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 请求验证码接口
 */

public class VerifyCodeRequest {
    private String mobile;
    private RequestParams clientInfo;
    private String type;
    private String baseUrl;

    public VerifyCodeRequest(String baseUrl, RequestParams clientInfo, String mobile, String type) {
        this.clientInfo = clientInfo;
        this.mobile = mobile;
        this.type = type;
        this.baseUrl = baseUrl;
    }

    private Map<String, String> getParams() {
        if (clientInfo == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        String pkey = Crypto.encode(mobile + time + AppConfig.getInstance().get("sign"));
        map.put("mobile", mobile);
        // "type" is sent only when isNotEmpty accepts it; otherwise the key is left out entirely.
        if (StringUtils.isNotEmpty(type)){
            map.put("type", type);
        }
        map.put("pkey", pkey);
        map.put("time", time);
        map.put("appVersion", clientInfo.value);
        map.put("appkey", clientInfo.title);
        map.put("random", clientInfo.type);
        return map;
    }

    public String getUrl() {
        // getParams runs on every call, so each URL carries a new time and pkey; a null clientInfo
        // passes a null map.
        return StringUtils.buildUrl(baseUrl + "/user2/GetVerifyCode", getParams());
    }

    public JSONObject parseResponse(String result) {
        JSONObject object = null;
        // Any exception while parsing, including one from null text, is caught and leads to a null
        // return. The raw text is logged first.
        try {
            Log.info("result", result);
            object = new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }
}
