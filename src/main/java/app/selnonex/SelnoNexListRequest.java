/*
 * Fetches one page of SelnoNex entries, filtered by grade, type, level and name, from the
 * SelnoNex/GetBaseList endpoint. The constructor fixes every filter and the page number,
 * buildParams turns them and the signing fields into the request map, requestList sends it, and
 * parseList maps the baseList array to SelnoNexItem objects. No setter changes these fields, so
 * each instance stands for a single page; another page needs a new instance.
 */
package app.selnonex;

import app.model2.SelnoNexItem;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import security.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelnoNexListRequest {

    private String gradeId;
    private String typeId;
    private String level;
    private int page;
    private RequestParams config;
    private String baseUrl;
    private String name;

    public SelnoNexListRequest(String url, RequestParams config, String name,
            String gradeId, String typeId, String level, int page) {
        this.config = config;
        this.gradeId = gradeId;
        this.typeId = typeId;
        this.level = level;
        this.page = page;
        this.name = name;
        this.baseUrl = url;
    }

    private Map<String, String> buildParams() {
        if (config == null)
            return null;
        Map<String, String> params = new HashMap<String, String>();

        // The timestamp is sent as-is and also hashed with the configured sign value into pkey, so
        // both come from this single call.
        String time = DateUtils.formatFullDateTime(new Date());
        String pkey = Crypto.hash(time + AppConfig.getInstance()
                .getValue("sign"));
        params.put("pkey", pkey);
        params.put("time", time);

        params.put("gradeid", gradeId);
        params.put("typeid", typeId);
        // wordid is always sent as an empty string; no constructor argument sets it.
        params.put("wordid", "");
        params.put("level", level);
        // The page number is sent as decimal text; for example, page 2 becomes "2".
        params.put("page", String.valueOf(page));

        params.put("name", name);
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String requestList() {
        String url = baseUrl + "/SelnoNex/GetBaseList";
        String result = null;
        result = StringUtils.doRequestWithCharset(url, buildParams(), "UTF-8");
        return result;
    }

    public List<SelnoNexItem> parseList(String json) {
        List<SelnoNexItem> result = null;

        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                if (obj.optString("code")
                        .equals("200")) {
                    JSONArray list = obj.optJSONArray("baseList");
                    // A missing baseList counts as length 0, so the method returns null rather
                    // than an empty list.
                    int len = list != null ? list.length() : 0;
                    if (len > 0) {
                        result = new ArrayList<SelnoNexItem>();

                        for (int i = 0; i < len; i++) {
                            // Each element must be a JSON object for this cast to succeed.
                            JSONObject content = (JSONObject) list.get(i);
                            SelnoNexItem item = new SelnoNexItem();
                            // optString returns an empty string for absent keys, so missing fields
                            // become "" rather than null.
                            item.setGradeId(content.optString("gradeid"));
                            item.setTime(content.optString("time"));
                            item.setName(content.optString("name"));
                            item.setTypeId(content.optString("typeid"));
                            item.setWriter(content.optString("writer"));
                            item.setWordId(content.optString("wordid"));
                            item.setSelnonexId(content.optString("zuowenid"));
                            result.add(item);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
