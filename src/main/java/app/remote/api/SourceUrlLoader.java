/*
 * Asks the server for the source URL of one section of a book and pulls it out of the JSON reply.
 * request sends the book, chapter and section ids, plus a time and a signature, to baseUrl plus
 * the source-URL path. parseSourceUrl reads only the first entry of the returned list.
 */
package app.remote.api;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import security.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceUrlLoader {

    private RequestParams httpClient;
    private String bookId;
    private String sectionId;
    private String chapterId;
    private String baseUrl;

    public SourceUrlLoader(String baseUrl, RequestParams httpClient, String bookId, String chapterId,
        String sectionId) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.sectionId = sectionId;
    }

    /**
     * Returns null when httpClient is null, and request hands that null on to StringUtils.request.
     */
    private Map<String, String> buildParams() {
        if (httpClient == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        String date = DateUtils.formatFullDateTime(new Date());
        // The hash covers only the book id, the time and the configured sign value; the chapter
        // and section ids are sent but are not part of it.
        String pkey = Crypto.hash(bookId + date + AppConfig.getInstance().getValue("sign"));
        params.put("time", date);
        params.put("bookid", bookId);
        params.put("sectionid", sectionId);
        params.put("chapterid", chapterId);
        params.put("pkey", pkey);
        params.put("appVersion", httpClient.value);
        params.put("appkey", httpClient.title);
        params.put("random", httpClient.type);
        return params;
    }

    public String request() {
        String apiName = "/dub/getsourceurl";
        String serverAddress = baseUrl + apiName;
        return StringUtils.request(serverAddress, buildParams());
    }

    /**
     * Returns null for empty input, a code other than 200, an empty or missing list, or bad JSON.
     * Returns an empty string when the first entry has no source_url, and ignores every entry
     * after the first.
     */
    public String parseSourceUrl(String jsonString) {
        String url = null;
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                if (object.optString("code").equals("200")) {
                    JSONArray array = object.getJSONArray("list");
                    if (array != null && array.length() > 0) {
                        JSONObject obj = (JSONObject) array.get(0);
                        if (obj != null) {
                            url = obj.optString("source_url");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
}
