/*
 * Asks the server to cancel the user account for a mobile number and reports whether it succeeded.
 * fetchCancel posts a signed parameter map to the cancel endpoint. isCancelSuccess reads the reply
 * body and answers true or false.
 */
package book;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import security.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注销用户接口请求封装
 */
public class CancelUserRequest {
    private RequestParams config;
    private String mobile;
    private String baseUrl;

    public CancelUserRequest(String baseUrl, RequestParams config, String mobile) {
        this.config = config;
        this.mobile = mobile;
        this.baseUrl = baseUrl;
    }

    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        // The digest covers the mobile number, time and sign. mobile is the only user field sent;
        // no uid or session id is included. Returns null when no app info was given.
        String sortKey = Crypto.digest(mobile + time + AppConfig.getInstance().getString("sign"));

        params.put("time", time);
        params.put("pkey", sortKey);
        params.put("mobile", mobile);
        params.put("appVersion", config.value);
        params.put("appVersionCode", config.remark);
        params.put("packageName", config.extra);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String fetchCancel() {
        Map<String, String> params = buildParams();
        String url = baseUrl + "/user/cancel";
        return StringUtils.request(url, params);
    }

    /**
     * 判断注销是否成功：解析 JSON 中 code == "200"
     */
    public boolean isCancelSuccess(String body) {
        if (!StringUtils.isNotEmpty(body)) {
            return false;
        }
        // A missing "code" makes getString throw, and the catch returns false, just as for an
        // empty or malformed body. Only the exact string "200" yields true.
        try {
            JSONObject result = new JSONObject(body);
            String code = result.getString("code");
            if (StringUtils.isNotEmpty(code) && code.equals("200")) {
                return true;
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return false;
    }

}
