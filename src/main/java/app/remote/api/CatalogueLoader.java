/*
 * Fetches a book's catalogue from the server and turns the JSON reply into Video objects. The
 * caller runs request, which sends a signed, timestamped parameter map to baseUrl plus the
 * catalogue path, and then passes the returned text to parseResponse. Every call rebuilds the
 * parameters, so each request carries a fresh time and signature.
 */
package app.remote.api;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import database.Video;
import security.Crypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueLoader {

    /**
     * Its value, title and type fields are sent as appVersion, appkey and random; when it is null,
     * no parameter map is built.
     */
    private RequestParams httpClient;
    private String bookId;
    private String baseUrl;

    public CatalogueLoader(String baseUrl, RequestParams httpClient, String bookId) {
        this.httpClient = httpClient;
        this.bookId = bookId;
        this.baseUrl = baseUrl;
    }

    /**
     * Returns null when httpClient is null. The date string is computed once and used both as the
     * time parameter and inside the hash, so pkey always matches the time sent with it.
     */
    private Map<String, String> buildParams() {
        if (httpClient == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        String date = DateUtils.formatFullDateTime(new Date());
        String pkey = Crypto.hash(bookId + date + AppConfig.getInstance().getValue("sign"));
        params.put("time", date);
        params.put("bookid", bookId);
        params.put("pkey", pkey);
        params.put("appVersion", httpClient.value);
        params.put("appkey", httpClient.title);
        params.put("random", httpClient.type);
        return params;
    }

    public String request() {
        String apiName = "/dub/getcatelogbybookid";
        String serverAddress = baseUrl + apiName;
        return StringUtils.request(serverAddress, buildParams());
    }

    /**
     * Returns null for empty input, a code other than 200 or missing, an empty list, or a
     * JSONException, and a non-empty list otherwise, so callers must check for null rather than
     * emptiness.
     */
    public List<Video> parseResponse(String jsonString) {
        List<Video> list = null;
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                if (object.optString("code").equals("200")) {
                    // A missing or non-array list throws JSONException, which the catch below
                    // turns into a null result.
                    JSONArray array = object.getJSONArray("list");
                    if (array != null) {
                        int length = array.length();
                        if (length > 0) {
                            list = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                // Each element must be a JSON object, or the cast throws
                                // ClassCastException, which this catch does not handle.
                                JSONObject obj = (JSONObject) array.get(i);
                                Video video = new Video();
                                // Absent keys become empty strings through optString: for example,
                                // an element holding only book_id 7 gives a Video with book id 7
                                // and every other field empty.
                                video.setBookId(obj.optString("book_id"));
                                video.setVideoId(obj.optString("section_id"));
                                video.setVideoName(obj.optString("section_name"));
                                video.setChapterId(obj.optString("chapter_id"));
                                video.setChapterName(obj.optString("chapter_name"));
                                // The source_url value is stored as the cover URL, and section_id
                                // becomes the video id.
                                video.setCoverUrl(obj.optString("source_url"));
                                list.add(video);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
