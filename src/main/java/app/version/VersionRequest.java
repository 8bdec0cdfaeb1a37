/*
 * Queries the Version/AndroidInfo endpoint with the app's version code and package name and
 * reduces the JSON reply to a small string map. parseVersion compares the server's version with
 * config.remark, the same code sent in the request. For that comparison to work, config must be
 * non-null and remark must be numeric.
 */
package app.version;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import security.Crypto;

import org.json.JSONObject;

public class VersionRequest {

    private RequestParams config;
    private String baseUrl;

    public VersionRequest(String url, RequestParams config) {
        this.config = config;
        this.baseUrl = url;
    }

    /**
     * Returns null when config is missing, and requestVersion passes that map on unchanged.
     */
    private Map<String, String> buildParams() {
        if (config == null)
            return null;
        Map<String, String> params = new HashMap<String, String>();

        String time = DateUtils.formatFullDateTime(new Date());
        String pkey = Crypto.hash(time + AppConfig.getInstance()
                .getValue("sign"));

        params.put("time", time);
        params.put("pkey", pkey);

        params.put("appVersion", config.value);
        // remark carries the version code and extra carries the package name; parseVersion reads
        // remark again when comparing versions.
        params.put("appVersionCode", config.remark);
        params.put("packageName", config.extra);

        params.put("appkey", config.title);
        params.put("random", config.type);

        return params;
    }

    public String requestVersion() {
        String url = baseUrl + "/Version/AndroidInfo";
        String result = null;
        result = StringUtils.doRequest(url, buildParams());
        return result;
    }

    public HashMap<String, String> parseVersion(String json) {
        HashMap<String, String> map = null;

        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // getString throws when code is absent; the broad catch then returns map while it
                // is still null.
                String errorCode = jsonObject.getString("code");
                if (StringUtils.isNotEmpty(errorCode) && errorCode.equals("200")) {
                    JSONObject array = jsonObject.getJSONObject("data");
                    if (array != null) {
                        // The map is created before the numeric parsing, so a failure below
                        // returns it empty or only partly filled.
                        map = new HashMap<String, String>();
                        // Example: a server version of "12" against a remark of "11" adds content
                        // and apk_url, while an equal or lower version adds only the two flags
                        // below.
                        if (Integer.parseInt(array.getString("version")) > Integer
                                .parseInt(config.remark)) {
                            map.put("content", array.getString("content"));
                            map.put("apk_url", array.getString("apk_url"));
                        }
                        map.put("isonline", array.getString("isonline"));
                        // isReviewCode is taken from the reply's version2 field, not from version.
                        map.put("isReviewCode", array.getString("version2"));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return map;
    }
}
