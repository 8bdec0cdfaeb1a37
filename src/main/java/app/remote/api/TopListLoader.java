/*
 * Loads the ranking of recordings for one section and turns the JSON reply into DubRank entries.
 * request sends a timestamped, signed parameter map to baseUrl plus the top-list path.
 * parseResponse then builds one DubRank per list element, numbering the entries by their position.
 * Unlike the catalogue, source-URL and user-list loaders, this one signs only the time and the
 * configured sign value.
 */
package app.remote.api;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import rank.DubRank;
import security.Crypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopListLoader {

    /**
     * Its value, title and type fields become appVersion, appkey and random; when it is null,
     * buildParams returns null.
     */
    private RequestParams httpClient;
    private String bookId;
    private String chapterId;
    private String sectionId;
    private String baseUrl;

    public TopListLoader(String baseUrl, RequestParams httpClient, String bookId, String chapterId,
        String sectionId) {
        this.httpClient = httpClient;
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.sectionId = sectionId;
        this.baseUrl = baseUrl;
    }

    private Map<String, String> buildParams() {
        if (httpClient == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        String date = DateUtils.formatFullDateTime(new Date());
        // The hash input is the date followed by the sign value. The book, chapter and section ids
        // are sent beside it but are not hashed.
        String pkey = Crypto.hash(date + AppConfig.getInstance().getValue("sign"));
        params.put("time", date);
        params.put("bookid", bookId);
        params.put("chapterid", chapterId);
        params.put("sectionid", sectionId);
        params.put("pkey", pkey);
        params.put("appVersion", httpClient.value);
        params.put("appkey", httpClient.title);
        params.put("random", httpClient.type);
        return params;
    }

    public String request() {
        String apiName = "/dub/toplist";
        String serverAddress = baseUrl + apiName;
        return StringUtils.request(serverAddress, buildParams());
    }

    /**
     * Returns null on empty input, a code other than 200, an empty list or a JSONException;
     * otherwise the entries keep the order the server sent them in.
     */
    public List<DubRank> parseResponse(String jsonString) {
        List<DubRank> list = null;
        if (StringUtils.isNotEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                if (object.optString("code").equals("200")) {
                    JSONArray array = object.getJSONArray("list");
                    if (array != null) {
                        int length = array.length();
                        if (length > 0) {
                            list = new ArrayList<>();
                            for (int i = 0; i < length; i++) {
                                JSONObject obj = (JSONObject) array.get(i);
                                DubRank rank = new DubRank();
                                rank.id = obj.optString("id");
                                rank.userId = obj.optString("userid");
                                rank.mobile = obj.optString("mobile");
                                // The nickname is read from the unick_name key.
                                rank.nickName = obj.optString("unick_name");
                                // optDouble returns NaN when score is absent or not numeric, so
                                // code that compares scores must handle NaN.
                                rank.score = obj.optDouble("score");
                                // The rank comes from the array position, not from the reply: the
                                // first element gets 0 and the third gets 2.
                                rank.rank = i;
                                rank.recordUrl = obj.optString("record_url");
                                rank.createTime = obj.optString("createtime");
                                list.add(rank);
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
