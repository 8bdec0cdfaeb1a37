/*
 * Fetches the list of books tied to a user and session and turns the reply into a result map.
 * fetchBookList builds a new signed parameter map on each call and posts it to the list endpoint.
 * parseBookList reads the body into a map holding "code", "msg" and, on code "200", "books" as a
 * list of Book objects. A null result means the body was empty, was not JSON, or had no code.
 */
package book;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import app.book.Book;
import security.Crypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取书籍列表请求封装
 */
public class BookListRequest {
    private RequestParams config;
    private String uid;
    private String sid;
    private String baseUrl;

    public BookListRequest(String baseUrl, RequestParams config, String uid, String sid) {
        this.config = config;
        this.uid = uid;
        this.sid = sid;
        this.baseUrl = baseUrl;
    }

    /**
     * Returns null when no app info was given. Here the digest covers only uid, time and sign.
     * editionID is always sent as an empty string and is not part of the digest.
     */
    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        String sign = AppConfig.getInstance().getString("sign");
        params.put("editionID", "");
        String pkey = Crypto.digest(uid + time + sign);

        params.put("uid", uid);
        params.put("time", time);
        params.put("pkey", pkey);
        params.put("sid", sid);
        // App-info fields map as value to appVersion, remark to appVersionCode, extra to
        // packageName, title to appkey and type to random.
        params.put("appVersion", config.value);
        params.put("appVersionCode", config.remark);
        params.put("packageName", config.extra);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String fetchBookList() {
        Map<String, String> params = buildParams();
        String url = baseUrl + "/book/GetBookListByUser";
        return StringUtils.request(url, params);
    }

    /**
     * 解析响应，返回书籍列表
     */
    public Map<String, Object> parseBookList(String body) {
        Map<String, Object> result = null;
        if (!StringUtils.isNotEmpty(body)) {
            return result;
        }
        try {
            JSONObject top = new JSONObject(body);
            String code = top.getString("code");
            if (code == null) {
                return result;
            }
            // The map is only created after "code" was read successfully, so every failure before
            // this point ends in a null result through the outer catch.
            result = new HashMap<String, Object>();
            result.put("code", code);

            // If "msg" is missing, getString throws after "code" was stored, and the catch returns
            // a map holding only "code".
            result.put("msg", top.getString("msg"));
            // For any code other than "200" the map holds just code and msg, so callers should
            // read "books" only after checking the code.
            if (code.equals("200")) {
                // On "200" with no "bookList" array, the outer catch leaves the map without a
                // "books" key. An empty array stores "books" as null rather than as an empty list.
                JSONArray data = top.getJSONArray("bookList");
                int total = data.length();
                List<Book> bookList = null;
                if (total > 0) {
                    bookList = new ArrayList<Book>();
                    for (int i = 0; i < total; i++) {
                        try {
                            JSONObject object = (JSONObject) data.get(i);
                            Book book = new Book();
                            book.setBookId(object.optString("bid"));
                            book.setCoverPicPath(object.optString("bcover_url"));
                            book.setBookName(object.optString("bname"));
                            // getInt throws when a numeric field is missing or not a number. Such a
                            // book is skipped and the rest of the list is kept.
                            book.setEditionId(object.getInt("bedition_id"));
                            book.setSubjectId(object.getInt("bsubject_id"));
                            book.setGradeId(object.getInt("bgrade_id"));
                            book.setFreeFlag(object.optString("free_flag"));
                            book.setType(object.getInt("type"));
                            // The shelf opens a book by its file type (".zip": read from its
                            // download) and a live lecture by its start time.
                            book.setFileType(object.optString("fileType"));
                            book.setStartTime(object.optString("startTime"));
                            bookList.add(book);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                result.put("books", bookList);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return result;
    }

}
