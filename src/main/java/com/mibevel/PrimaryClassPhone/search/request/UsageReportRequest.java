/*
 * Reports one photo search for a user through a GET URL signed the same way as the permission
 * request, and reads whether the server accepted it.
 */
package com.mibevel.PrimaryClassPhone.search.request;

import common.net.http.RequestSign;

import org.json.JSONException;
import org.json.JSONObject;

/** 提交使用次数: one photo search made by the user. */
public class UsageReportRequest {
    private String baseUrl;
    private RequestSign sign;
    private String username;

    public UsageReportRequest(String baseUrl, RequestSign sign, String username) {
        this.baseUrl = baseUrl;
        this.sign = sign;
        this.username = username;
    }

    public String getUrl() {
        // The signing is taken from SearchPermissionRequest, so it gets the same username, time
        // and pkey parameters.
        return SearchPermissionRequest.signedUrl(baseUrl + "/souti/AddUsage", sign, username);
    }

    public boolean isSuccess(String response) {
        try {
            // Accepted only when "code" is 200, as a string or a number.
            return "200".equals(new JSONObject(response).optString("code"));
        } catch (JSONException e) {
            // An answer that is not JSON counts as not accepted.
            return false;
        }
    }
}
