/*
 * Builds a registration request to /user2/add2 from a mobile number, SMS verify code, password and
 * code. getParams stamps the current time and a pkey computed from mobile, password, that time and
 * the configured "sign" value. parseResponse logs the raw reply and returns it as a JSONObject.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */

public class RegisterRequest {
    private RequestParams clientInfo;
    private String baseUrl;
    private String mobile;
    private String password;
    private String verifyCode;
    private String code;

    public RegisterRequest(String baseUrl, RequestParams clientInfo, String mobile, String verifyCode, String password, String code) {
        this.clientInfo = clientInfo;
        this.mobile = mobile;
        this.password = password;
        this.verifyCode = verifyCode;
        this.baseUrl = baseUrl;
        this.code = code;
    }

    public Map<String, String> getParams() {
        // A null clientInfo yields a null map instead of a map with missing fields.
        if (clientInfo == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        // pkey and the "time" field use the same time string so they match. Unlike login, no
        // appVersionCode or packageName is sent.
        String pkey = Crypto.encode(mobile + password + time + AppConfig.getInstance().get("sign"));
        map.put("deviceID", clientInfo.key);
        map.put("mobile", mobile);
        map.put("code", code);
        map.put("passwd", password);
        map.put("pkey", pkey);
        map.put("time", time);
        map.put("appVersion", clientInfo.value);
        map.put("appkey", clientInfo.title);
        map.put("random", clientInfo.type);
        map.put("verifyCode", verifyCode);
        return map;
    }

    public String getUrl() {
        return baseUrl + "/user2/add2";
    }

    public JSONObject parseResponse(String result) {
        // Text that isNotEmpty rejects, or text that is not a JSON object, returns null. Only
        // accepted text is logged.
        if (StringUtils.isNotEmpty(result)) {
            Log.info("register", "注册结果：" + result);
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
