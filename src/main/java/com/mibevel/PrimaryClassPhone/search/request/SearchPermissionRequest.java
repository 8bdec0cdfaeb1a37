/*
 * Builds the signed GET URL that asks how many photo searches a user has left, and reads that
 * count from the JSON answer. The signing step is shared with the usage report request.
 */
package com.mibevel.PrimaryClassPhone.search.request;

import android.net.Uri;

import com.base.AppConfig;
import com.utils.DateUtils;

import common.net.http.RequestSign;
import crypto.Crypto;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** 拍照搜题权限: how many photo searches the user may still make. */
public class SearchPermissionRequest {
    private String baseUrl;
    private RequestSign sign;
    private String username;

    public SearchPermissionRequest(String baseUrl, RequestSign sign, String username) {
        this.baseUrl = baseUrl;
        this.sign = sign;
        this.username = username;
    }

    /** A GET URL signed over username and time. */
    public String getUrl() {
        // The time is taken anew on each call, so two calls give different URLs.
        return signedUrl(baseUrl + "/souti/GetPermission", sign, username);
    }

    /**
     * The timestamp is taken once and used both as the "time" parameter and inside pkey, so the
     * two always match. pkey is the hash of username, then time, then the configured "sign" value.
     * The three remaining parameters come from the RequestSign passed in. Uri.Builder encodes each
     * value for the query string.
     */
    static String signedUrl(String url, RequestSign sign, String username) {
        String time = DateUtils.formatFullDateTime(new Date());
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("username", username)
                .appendQueryParameter("time", time)
                .appendQueryParameter("pkey", Crypto.hash(username + time + AppConfig.getInstance().getString("sign")))
                .appendQueryParameter("appVersion", sign.value)
                .appendQueryParameter("appkey", sign.title)
                .appendQueryParameter("random", sign.type)
                .build().toString();
    }

    /** The searches left (code "200"), else 0. */
    public int parsePermission(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // optString also turns a numeric code into text, so both "200" and 200 pass. Any other
            // code, or no code, falls through to 0.
            if ("200".equals(json.optString("code"))) {
                // A missing or non-numeric "permission" also gives 0; for example
                // {"code":200,"permission":3} gives 3.
                return json.optInt("permission");
            }
        } catch (JSONException e) {
            // Text that is not JSON is logged, and the result is 0, the same as having no searches
            // left.
            e.printStackTrace();
        }
        return 0;
    }
}
