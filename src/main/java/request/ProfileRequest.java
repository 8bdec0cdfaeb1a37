/*
 * Builds a profile update for user2/UpdateProfile. getUrl gives the endpoint, getParams gives the
 * signed form fields, and parseResponse turns the answer into a JSONObject. The caller does the
 * posting itself. getParams takes a new time stamp on each call and recomputes pkey from it.
 */
package request;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import crypto.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人资料: the user's nickname and avatar URL.
 */
public class ProfileRequest {
    private String baseUrl;
    private RequestParams clientInfo;
    private String username;
    private String nickname;
    private String avatarUrl;

    public ProfileRequest(String baseUrl, RequestParams clientInfo, String username, String nickname, String avatarUrl) {
        this.baseUrl = baseUrl;
        this.clientInfo = clientInfo;
        this.username = username;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    public String getUrl() {
        return baseUrl + "/user2/UpdateProfile";
    }

    public Map<String, String> getParams() {
        if (clientInfo == null) {
            // Without client info there are no appVersion, appkey or random values to send, so the
            // caller gets null instead of fields.
            return null;
        }
        Map<String, String> map = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        // Signed over username, nickname, time and the configured "sign" value.
        String pkey = Crypto.encode(username + nickname + time + AppConfig.getInstance().get("sign"));
        map.put("username", username);
        map.put("nickname", nickname);
        // The avatar URL is sent but is not part of pkey.
        map.put("avatar", avatarUrl);
        map.put("pkey", pkey);
        map.put("time", time);
        // The client info's value, title and type fields carry the app version, the app key and
        // the random value.
        map.put("appVersion", clientInfo.value);
        map.put("appkey", clientInfo.title);
        map.put("random", clientInfo.type);
        return map;
    }

    /** The parsed answer, null for an empty or unparsable body. */
    public JSONObject parseResponse(String result) {
        if (StringUtils.isNotEmpty(result)) {
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
