/*
 * Requests information for one type id from the SelnoNex/GetInfo endpoint. It sends signed
 * parameters built the same way as the other SelnoNex requests. parseInfo checks only the status
 * code and hands back the raw JSON text, not a parsed object.
 */
package app.selnonex;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import security.Crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class SelnoNexInfoRequest {

    private String typeId;
    private RequestParams config;
    private String baseUrl;

    public SelnoNexInfoRequest(String url, RequestParams config, String typeId) {
        this.config = config;
        this.typeId = typeId;
        this.baseUrl = url;
    }

    /**
     * Returns null when config is missing, and requestInfo passes that null map straight to the
     * request helper.
     */
    private Map<String, String> buildParams() {
        if (config == null)
            return null;
        Map<String, String> params = new HashMap<String, String>();

        String time = DateUtils.formatFullDateTime(new Date());
        String pkey = Crypto.hash(time + AppConfig.getInstance()
                .getValue("sign"));
        params.put("pkey", pkey);
        params.put("time", time);

        params.put("typeid", typeId);
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String requestInfo() {
        String url = baseUrl + "/SelnoNex/GetInfo";
        String result = null;
        result = StringUtils.doRequestWithCharset(url, buildParams(), "UTF-8");
        return result;
    }

    public String parseInfo(String json) {
        // The result starts as the input. Empty input or unparseable JSON therefore comes back
        // unchanged, and only a parsed reply whose code isn't "200" becomes null.
        String result = json;
        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                if (!obj.optString("code")
                        .equals("200")) {
                    result = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
