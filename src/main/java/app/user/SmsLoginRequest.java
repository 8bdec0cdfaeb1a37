/*
 * Builds an SMS-code login request to /user2/SmsLogin and parses its JSON reply into ContentValues
 * with the same keys the password login uses. No password is involved: the pkey is computed only
 * from the username, the current time and the configured "sign" value, and the SMS code travels as
 * verifyCode. getParams stamps a fresh time on each call, so build the map right before sending.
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
 * 短信登录请求
 */

public class SmsLoginRequest {

    /**
     * Supplies deviceID (key), appVersion (value), appkey (title) and random (type) when the
     * parameters are built.
     */
    private RequestParams clientInfo;
    private String baseUrl;
    private String username;
    private String verifyCode;
    private String code;

    public SmsLoginRequest(String baseUrl, RequestParams clientInfo, String username, String verifyCode, String code) {
        this.clientInfo = clientInfo;
        this.username = username;
        this.verifyCode = verifyCode;
        this.baseUrl = baseUrl;
        this.code = code;
    }

    /**
     * 获取参数
     * @return 参数
     */
    public Map<String,String> getParams(){
        // Returns null when there is no client information, so no request can be formed.
        if (clientInfo == null){
            return null;
        }
        Map<String,String> map = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        // Unlike the password login, the password is left out of the pkey input, so only username,
        // time and sign bind the request.
        String pkey = Crypto.encode(username + time + AppConfig.getInstance().get("sign"));
        map.put("deviceID",clientInfo.key);
        map.put("username",username);
        map.put("code",code);
        map.put("pkey",pkey);
        map.put("time",time);
        map.put("appVersion",clientInfo.value);
        map.put("appkey",clientInfo.title);
        map.put("random",clientInfo.type);
        map.put("verifyCode",verifyCode);
        return map;
    }

    public String getUrl(){
        return baseUrl + "/user2/SmsLogin";
    }

    /**
     * 解析用户信息
     * @param result json
     * @return 用户信息
     */
    public ContentValues parseResponse(String result){
        ContentValues values = null;
        // Rejected or malformed text returns null, because values is assigned only after the JSON
        // parses; absent keys become empty strings through optString.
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
