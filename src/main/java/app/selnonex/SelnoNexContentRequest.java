/*
 * Fetches one content entry by id from the SelnoNex/GetContent endpoint under baseUrl and turns
 * the JSON reply into a MediaItem. Callers run requestContent and then pass the returned string to
 * parseContent. Each request carries a timestamp, a pkey derived from that timestamp and the app's
 * configured sign value, and app details taken from the RequestParams config.
 */
package app.selnonex;

import app.model2.MediaItem;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import security.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelnoNexContentRequest {

    private String contentId;
    private String baseUrl;
    private RequestParams config;

    public SelnoNexContentRequest(String url, RequestParams config, String contentId) {
        this.config = config;
        this.contentId = contentId;
        this.baseUrl = url;
    }

    /**
     * Returns null when config is absent, because the app fields below are read from it.
     */
    private Map<String, String> buildParams() {
        if (config == null)
            return null;
        Map<String, String> params = new HashMap<String, String>();

        // The same time string is both sent and hashed into pkey, so the two values agree.
        String time = DateUtils.formatFullDateTime(new Date());
        String pkey = Crypto.hash(time + AppConfig.getInstance()
                .getValue("sign"));
        params.put("pkey", pkey);
        params.put("time", time);

        params.put("id", contentId);
        // config.value supplies appVersion, config.title supplies appkey and config.type supplies
        // random.
        params.put("appVersion", config.value);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String requestContent() {
        if (buildParams() == null)
            return "";
        String url = baseUrl + "/SelnoNex/GetContent";
        String result = null;
        // The map is built again here, so the request gets a fresh timestamp and pkey, not the
        // ones from the null check.
        result = StringUtils.doRequest(url, buildParams());
        return result;
    }

    public MediaItem parseContent(String json) {
        MediaItem item = null;
        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject obj = new JSONObject(json);
                // Only code "200" yields an item; any other code, or a missing one, returns null.
                if (obj.optString("code")
                        .equals("200")) {
                    JSONArray array = obj.optJSONArray("content");
                    if (array != null && array.length() > 0) {
                        // Only the first element of the content array is mapped.
                        JSONObject content = (JSONObject) array.get(0);

                        item = new MediaItem();
                        item.setDescription(content.optString("id"));
                        item.setId(content.optString("content"));
                        item.setImageUrl(content.optString("comment"));
                        item.setTitle(content.optString("school"));
                        item.setUrl(content.optString("teacher"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return item;
    }

}
