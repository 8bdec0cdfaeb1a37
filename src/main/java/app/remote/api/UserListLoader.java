/*
 * Fetches the recordings a user made for one book and turns the JSON reply into VideoDraft
 * objects. request sends the mobile number, book id, a time and a signature to baseUrl plus the
 * user-list path, and parseResponse maps each list element onto a draft. The signature is built
 * from the mobile number instead of the book id used by the catalogue and source-URL loaders.
 */
package app.remote.api;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import app.dubbing.VideoDraft;
import security.Crypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListLoader {

    private String mobile;//用户手机号
    private String bookId;//书籍ID
    /**
     * Supplies appVersion, appkey and random from its value, title and type fields; when it is
     * null, buildParams returns null and no parameters are sent on.
     */
    private RequestParams httpClient;
    private String baseUrl;//服务器URI

    public UserListLoader(String baseUrl, RequestParams httpClient, String mobile, String bookId) {
        this.httpClient = httpClient;
        this.mobile = mobile;
        this.bookId = bookId;
        this.baseUrl = baseUrl;
    }

    private Map<String, String> buildParams() {
        if (httpClient == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        String date = DateUtils.formatFullDateTime(new Date());
        // Mobile, date and sign value are joined with no separator. A null mobile enters the hash
        // as the text "null", through Java string concatenation.
        String pkey = Crypto.hash(mobile + date + AppConfig.getInstance().getValue("sign"));
        params.put("time", date);
        params.put("mobile", mobile);
        params.put("bookid", bookId);
        params.put("pkey", pkey);
        params.put("appVersion", httpClient.value);
        params.put("appkey", httpClient.title);
        params.put("random", httpClient.type);
        return params;
    }

    public String request() {
        String apiName = "/dub/GetUserList";
        String serverAddress = baseUrl + apiName;
        return StringUtils.request(serverAddress, buildParams());
    }

    /**
     * Returns null for empty input, a code other than 200, an empty or missing list, or a
     * JSONException; otherwise it returns one draft per element, in order.
     */
    public List<VideoDraft> parseResponse(String jsonString) {
        List<VideoDraft> list = null;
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
                                VideoDraft draft = new VideoDraft();
                                draft.setBookId(obj.optString("book_id"));
                                draft.setVideoId(obj.optString("section_id"));
                                draft.setVideoName(obj.optString("section_name"));
                                draft.setChapterName(obj.optString("chapter_name"));
                                draft.setChapterId(obj.optString("chapter_id"));
                                // optDouble gives NaN when score is missing; the summary text is
                                // stored as the score detail.
                                draft.setScore(obj.optDouble("score"));
                                draft.setScoreDetail(obj.optString("summary"));
                                draft.setCreateTime(obj.optString("createtime"));
                                // The recording URL is kept through setNote, so anything that
                                // needs the recording must read what setNote stored.
                                draft.setNote(obj.optString("record_url"));
                                list.add(draft);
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
