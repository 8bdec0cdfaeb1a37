/*
 * Builds a password login request: getUrl gives the endpoint, getParams builds the form fields,
 * and parseResponse turns the JSON reply into ContentValues. getParams stamps the current time and
 * a pkey computed from the username, password, that time and the configured "sign" value. Because
 * each call stamps a new time, the map should be built just before sending.
 */
package app.user;

import android.content.ContentValues;

import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import com.base.AppConfig;

import crypto.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录请求
 */

public class LoginRequest{
    private String password;
    private String baseUrl;
    private String username;
    /**
     * Its fields are sent under other names: key as deviceID, value as appVersion, remark as
     * appVersionCode, extra as packageName, title as appkey and type as random.
     */
    private RequestParams clientInfo;
    private String code;

    public LoginRequest(String baseUrl, RequestParams clientInfo, String username, String password, String code) {
        this.baseUrl = baseUrl;
        this.clientInfo = clientInfo;
        this.username = username;
        this.password = password;
        this.code = code;
    }

    public String getUrl(){
        return baseUrl + "/user2/Login";
    }

    public Map<String,String> getParams(){
        // Without clientInfo the method returns null rather than a partial map, so callers must
        // check for null.
        if (clientInfo == null){
            return null;
        }
        Map<String,String> map = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        // The pkey input and the "time" field share this one formatted string; formatting the date
        // twice could let them differ across a second boundary.
        String pkey = Crypto.encode(username + password + time + AppConfig.getInstance().get("sign"));
        map.put("time",time);
        map.put("deviceID",clientInfo.key);
        map.put("username",username);
        map.put("passwd",password);
        map.put("pkey",pkey);
        map.put("code",code);
        map.put("appVersion",clientInfo.value);
        map.put("appVersionCode",clientInfo.remark);
        map.put("packageName",clientInfo.extra);
        map.put("appkey",clientInfo.title);
        map.put("random",clientInfo.type);
        return map;
    }

    public ContentValues parseResponse(String result){
        ContentValues values = null;
        // Text that isNotEmpty rejects returns null. values is only created after the JSON parses,
        // so malformed text also returns null, while keys missing from a valid reply are stored as
        // empty strings by optString.
        if (StringUtils.isNotEmpty(result)){
            try {
                JSONObject object = new JSONObject(result);
                values = new ContentValues();
                values.put("code", object.optString("code"));
                values.put("uid",object.optString("uid"));
                values.put("username",object.optString("username"));
                values.put("realname",object.optString("realname"));
                values.put("sid",object.optString("sid"));
                values.put("msg",object.optString("msg"));
                values.put("nickname",object.optString("nickname"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
