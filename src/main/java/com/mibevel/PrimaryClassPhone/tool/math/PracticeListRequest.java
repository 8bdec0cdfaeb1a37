/*
 * Builds the signed GET URL for one edition's practice list and turns the JSON reply into Book
 * objects. The caller creates one instance with the base domain, the app request parameters and
 * the edition ID, then calls buildUrl. It passes the response body to parseBookList on the same
 * instance.
 */
package com.mibevel.PrimaryClassPhone.tool.math;

import com.base.AppConfig;
import app.book.Book;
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

/**
 * 获取练习列表的接口请求构造器
 */
public class PracticeListRequest {
    private String baseUrl;
    private RequestParams appInfo;
    private String editionId;

    public PracticeListRequest(String base, RequestParams info, String editionId) {
        appInfo = info;
        this.editionId = editionId;
        baseUrl = base;
    }

    /**
     * 拼接参数
     */
    private Map<String, String> buildParams() {
        // Without app parameters there is nothing to sign, so no map is built.
        if (appInfo == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        // pkey hashes the formatted time joined with the stored "sign" config value. The same time
        // is sent as its own parameter, so each URL's key matches its timestamp.
        String key = Crypto.hash(time + AppConfig.getInstance().getString("sign"));

        map.put("editionID", editionId);
        map.put("time", time);
        map.put("pkey", key);
        map.put("appVersion", appInfo.value);
        map.put("appkey", appInfo.title);
        // The random parameter carries the type field of the app parameters, not a new random
        // value.
        map.put("random", appInfo.type);
        return map;
    }

    /**
     * 返回拼接后的URL
     */
    public String buildUrl() {
        String url = baseUrl + "/book/GetPracticeList";
        return StringUtils.buildQueryUrl(url, buildParams());
    }

    /**
     * 解析数据
     */
    public List<Book> parseBookList(String body) {
        List<Book> bookList = null;
        // Returns null for an empty body, a code other than "200", an empty bookList array, or an
        // error before the first book is added. In each case the caller keeps its stored books.
        if (StringUtils.isNotEmpty(body)) {
            try {
                JSONObject jsonResponse = new JSONObject(body);
                String code = jsonResponse.getString("code");
                if (code != null && code.equals("200")) {
                    JSONArray jsonBookList = jsonResponse.getJSONArray("bookList");
                    int n = jsonBookList.length();
                    if (n > 0) {
                        bookList = new ArrayList<>();
                        for (int i = 0; i < n; i++) {
                            JSONObject jsonBook = (JSONObject) jsonBookList.get(i);
                            Book book = new Book();
                            // optString turns a missing text field into an empty string, but
                            // getInt throws on a missing number. The catch then returns only the
                            // books read so far: if the third book lacks "type", two books come
                            // back.
                            book.setBookId(jsonBook.optString("bid"));
                            book.setCoverPicPath(jsonBook.optString("bcover_url"));
                            book.setBookName(jsonBook.optString("bname"));
                            book.setEditionId(jsonBook.getInt("bedition_id"));
                            book.setSubjectId(jsonBook.getInt("bsubject_id"));
                            book.setGradeId(jsonBook.getInt("bgrade_id"));
                            book.setFreeFlag(jsonBook.optString("free_flag"));
                            book.setType(jsonBook.getInt("type"));
                            bookList.add(book);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bookList;
    }
}
