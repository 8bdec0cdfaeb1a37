/*
 * Builds a signed GET request for the dub list of one edition and turns the JSON reply into Book
 * objects. fetchDubList joins baseUrl with the endpoint path and sends the map from buildParams.
 * parseDubList takes the raw reply text separately, so a caller fetches first and then parses the
 * string it got back.
 */
package com.mibevel.PrimaryClassPhone.tool.dub;

import app.book.Book;
import com.base.AppConfig;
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
 * 配音作品列表请求及业务模型转换。
 */
public class DubListFetcher {

    private String baseUrl;
    private RequestParams params;
    private String editionId;

    public DubListFetcher(String baseUrl, RequestParams params, String editionId) {
        this.params = params;
        this.editionId = editionId;
        this.baseUrl = baseUrl;
    }

    /**
     * Returns null when no RequestParams were given, before anything else is read. The time string
     * is taken once and used both as the "time" parameter and inside the pkey input, which joins
     * editionId, time and the stored "sign" value in that order: edition "12", time T and sign S
     * give Crypto.encrypt("12" + T + S).
     */
    private Map<String, String> buildParams() {
        if (params == null) {
            return null;
        }
        Map<String, String> reqParams = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        String accessToken = AppConfig.getInstance().getString("sign");
        String pkey = Crypto.encrypt(editionId + time + accessToken);
        reqParams.put("editionID", editionId);
        reqParams.put("time", time);
        reqParams.put("pkey", pkey);
        reqParams.put("appVersion", params.value);
        reqParams.put("packageName", params.extra);
        reqParams.put("appkey", params.title);
        reqParams.put("random", params.type);
        return reqParams;
    }

    public String fetchDubList() {
        String url = baseUrl + "/book/GetDubList";
        return StringUtils.httpGet(url, buildParams());
    }

    /**
     * Returns null, not an empty list, when rawData is empty, code is missing or not "200",
     * bookList is empty, or parsing throws. The optString fields fall back to an empty string, but
     * the getInt fields throw when absent or not numeric. The catch then returns the books already
     * added, so a failure at the third entry yields a list of two.
     */
    public List<Book> parseDubList(String rawData) {
        List<Book> bookList = null;
        if (StringUtils.isNotEmpty(rawData)) {
            try {
                JSONObject jo = new JSONObject(rawData);
                String code = jo.getString("code");
                if (code != null && code.equals("200")) {
                    //正确得到数据
                    JSONArray jsonArray = jo.getJSONArray("bookList");
                    int listSize = jsonArray.length();
                    if (listSize > 0) {
                        bookList = new ArrayList<Book>();
                        for (int i = 0; i < listSize; i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            Book book = new Book();
                            book.setBookId(jsonObject.optString("bid"));
                            book.setCoverPicPath(jsonObject.optString("bcover_url"));
                            book.setBookName(jsonObject.optString("bname"));

                            book.setEditionId(jsonObject.getInt("bedition_id"));
                            book.setSubjectId(jsonObject.getInt("bsubject_id"));
                            book.setGradeId(jsonObject.getInt("bgrade_id"));
                            book.setFreeFlag(jsonObject.optString("free_flag"));
                            book.setType(jsonObject.getInt("type"));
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
