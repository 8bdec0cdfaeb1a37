/*
 * Builds the signed query URL for a dub book list and turns the JSON reply into Book objects. The
 * constructor stores the domain, the shared request parameters and the edition id. requestDubList
 * passes them through buildCommonParams into a query under /book/GetDubList. parseBookList works
 * on a response body obtained elsewhere and shares no state with the URL side beyond the
 * constructor fields.
 */
package com.mibevel.PrimaryClassPhone.tool.dub;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import crypto.Crypto;

import app.book.Book;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DubBookListRequest {
    // all fields
    private RequestParams commonParams; // 公共参数
    private String editionId;   // 版本

    private String baseUrl;

    public DubBookListRequest(String domainUrl, RequestParams params, String edition) {
        commonParams = params;
        editionId = edition;
        baseUrl = domainUrl;
    }

    /**
     * Some params for request is required, like appKey ..., so user need
     * construct a format object with required params.
     */
    private Map<String, String> buildCommonParams() {
        // Without shared parameters no query map is built, and null is passed on to the URL
        // builder.
        if (commonParams == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        // One timestamp string feeds both the digest and the "time" parameter, so the two match
        // within a single call.
        String dateStr = DateUtils.formatFullDateTime(new Date());

        // 获取签名
        String sign = AppConfig.getInstance().getString("sign");
        // The key is the digest of editionId, then the timestamp, then the configured "sign"
        // value, joined in that order; changing the order changes the key.
        String key = Crypto.digest(editionId + dateStr + sign);

        map.put("editionID", editionId);
        map.put("time", dateStr);
        map.put("pkey", key);

        // The RequestParams fields value, extra, title and type map onto appVersion, packageName,
        // appkey and random, in that order.
        map.put("appVersion", commonParams.value);
        map.put("packageName", commonParams.extra);
        map.put("appkey", commonParams.title);
        map.put("random", commonParams.type);

        return map;
    }

    /**
     * 配音列表的请求地址
     */
    public String requestDubList() {

        return StringUtils.buildUrl(baseUrl + "/book/GetDubList", buildCommonParams());
    }

    public List<Book> parseBookList(String response) {
        List<Book> books = null;
        // Null is returned for an empty response, for a code other than "200" and for a bookList
        // of length zero, so callers must handle null rather than an empty list.
        if (!StringUtils.isNotEmpty(response)) return books;
        try {
            JSONObject json = new JSONObject(response);
            String code = json.getString("code");
            if (code != null && code.equals("200")) {
                // 解析bookList
                JSONArray array = json.getJSONArray("bookList");
                int size = array.length();
                if (size > 0) {
                    books = new ArrayList<>();

                    JSONObject itemJSON;
                    for (int i = 0; i < size; i++) {
                        // Text fields use optString and fall back to empty. The four int fields
                        // use getInt and throw when missing or non-numeric; the catch then returns
                        // only the books added before the failing entry.
                        itemJSON = (JSONObject) array.get(i);
                        Book book = new Book();
                        // 书本的基本信息
                        book.setBookId(itemJSON.optString("bid"));
                        book.setCoverPicPath(itemJSON.optString("bcover_url"));
                        book.setBookName(itemJSON.optString("bname"));
                        book.setEditionId(itemJSON.getInt("bedition_id"));
                        book.setSubjectId(itemJSON.getInt("bsubject_id"));
                        book.setGradeId(itemJSON.getInt("bgrade_id"));
                        book.setFreeFlag(itemJSON.optString("free_flag"));
                        book.setType(itemJSON.getInt("type"));
                        books.add(book);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }
}
