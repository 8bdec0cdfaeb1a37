/*
 * Fetches and parses a table of contents for one edition and group. requestCatalog posts the form
 * built by buildParams to baseUrl + "/ting/mulu" and returns the raw reply. parseCatalog turns
 * that reply into ContentsItem entries, each holding a title and a page. Every call builds fresh
 * parameters, because the form carries the current time and a pkey derived from it.
 */
package com.mibevel.PrimaryClassPhone.tool.tingxie;

import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import crypto.Crypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MuluRequest {
    private String baseUrl;
    private String groupName;
    private String editionId;
    private RequestParams appInfo;

    public MuluRequest(String baseUrl, RequestParams appInfo, String groupName, String editionId) {
        this.appInfo = appInfo;
        this.groupName = groupName;
        this.editionId = editionId;
        this.baseUrl = baseUrl;
    }

    /**
     * Returns null when no app info was given, and requestCatalog then posts that null map.
     */
    private Map<String, String> buildParams() {
        if (appInfo == null)
            return null;
        Map<String, String> param = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        // pkey is Crypto.encrypt applied to editionId, groupName and the time, joined in that
        // order; the same time is also sent in the form.
        String pkey = Crypto.encrypt(editionId + groupName + time);
        param.put("gname", groupName);
        param.put("eid", editionId);
        param.put("pkey", pkey);
        param.put("time", time);
        // The app info fields are sent under other keys: value, remark, extra, title and type
        // become appVersion, appVersionCode, packageName, appkey and random.
        param.put("appVersion", appInfo.value);
        param.put("appVersionCode", appInfo.remark);
        param.put("packageName", appInfo.extra);
        param.put("appkey", appInfo.title);
        param.put("random", appInfo.type);
        return param;
    }

    public String requestCatalog() {
        String strURL = baseUrl + "/ting/mulu";
        return StringUtils.post(strURL, buildParams());
    }

    /**
     * Returns null unless the reply's code is "200". A thrown exception is printed and the list
     * built so far is returned, so a failure inside the loop can yield a partial list.
     */
    public List<ContentsItem> parseCatalog(String json) {
        List<ContentsItem> mulu = null;
        try {
            JSONObject root = new JSONObject(json);
            String resultCode = root.getString("code");
            if (resultCode != null && resultCode.equals("200")) {
                mulu = new ArrayList<ContentsItem>();
                JSONArray array = root.optJSONArray("mulu");
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = (JSONObject) array.get(i);
                    ContentsItem contentsItem = new ContentsItem();
                    contentsItem.title = item.optString("title");
                    // The page number is read from the "yema" field.
                    contentsItem.page = item.optString("yema");
                    mulu.add(contentsItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mulu;
    }
}
