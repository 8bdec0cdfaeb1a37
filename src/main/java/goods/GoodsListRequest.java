/*
 * Loads one page of goods filtered by subject, grade and type. buildParams signs the query,
 * execute posts it to baseUrl plus /goods/GetGoodsListTest, and parseResponse flattens the reply
 * into a map. That map always carries the keys code, msg, goodsList and isReview, so callers can
 * read them without checking for missing keys.
 */
package goods;

import app.model.BookDetails;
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
 * @description: 课程列表请求
 */

public class GoodsListRequest {


    private RequestParams httpConfig;
    private String baseUrl;
    private String subjectId;
    private String gradeId;
    private String typeId;
    private String userId;
    private int page;


    public GoodsListRequest(String baseUrl, RequestParams httpConfig, String subjectId, String gradeId, String typeId, String userId, int page) {
        this.httpConfig = httpConfig;
        this.baseUrl = baseUrl;
        this.subjectId = subjectId;
        this.gradeId = gradeId;
        this.typeId = typeId;
        this.userId = userId;
        this.page = page;
    }

    private Map<String, String> buildParams() {
        if (httpConfig == null) return null;
        Map<String, String> params = new HashMap<>();
        String nowTime = DateUtils.formatFullDateTime(new Date());
        StringBuilder pkeyBuilder = new StringBuilder();
        // Only subject id, grade id, timestamp and sign value feed the signature; type, user and
        // page are sent unsigned.
        pkeyBuilder.append(subjectId)
                .append(gradeId)
                .append(nowTime)
                .append(AppConfig.getInstance().getString("sign"));
        String pkey = Crypto.encrypt(pkeyBuilder.toString());


        params.put("subjectID", subjectId);
        params.put("gradeID", gradeId);
        params.put("typeid", typeId);
        params.put("sellflag", "1");
        params.put("uid", userId);
        // The page number is sent as decimal text, so 2 becomes "2".
        params.put("page", String.valueOf(page));
        params.put("pkey", pkey);
        params.put("time", nowTime);
        params.put("appVersion", httpConfig.value);
        params.put("appVersionCode", httpConfig.remark);
        params.put("packageName", httpConfig.extra);
        params.put("appkey",httpConfig.title);
        params.put("random",httpConfig.type);
        return params;
    }

    public String execute() {
        String response = StringUtils.request(baseUrl + ("/goods/GetGoodsListTest"), buildParams());
        return response;
    }

    public Map<String, Object> parseResponse(String result) {
        Map<String, Object> map = new HashMap<>();
        String code = null;
        String msg = null;
        List<BookDetails> goodsList = new ArrayList<>();
        // These defaults are returned when parsing stops early: no code, no message, an empty list
        // and review flag "0".
        String isReview = "0";
        try {
            // Any exception, including invalid JSON, a missing key read with getString or a
            // non-object list entry, is caught below, keeping whatever was filled in so far.
            JSONObject bookObject = new JSONObject(result);
            code = bookObject.getString("code");
            if (code != null && code.equals("200")) {
                JSONArray goods = bookObject.getJSONArray("goodsList");
                // isReview is read before the loop, so its absence leaves the list empty even with
                // code "200".
                isReview = bookObject.getString("isReview");
                int length = goods.length();
                for (int i = 0; i < length; i++) {
                    // Entries added before a failing entry stay in the list.
                    JSONObject goodsObject = (JSONObject) goods.get(i);
                    BookDetails goods1 = new BookDetails();
                    goods1.setSectionName(goodsObject.optString("gname"));
                    goods1.setDescription(goodsObject.optString("gcover_url"));
                    goods1.setBookName(goodsObject.optString("gid"));
                    goods1.setCoverUrl(goodsObject.optString("gsale_price"));
                    goodsList.add(goods1);
                }
            } else {
                // msg is read only from failure replies; a success leaves it null.
                msg = bookObject.getString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("code",code);
        map.put("msg",msg);
        map.put("goodsList",goodsList);
        map.put("isReview",isReview);
        return map;
    }
}
