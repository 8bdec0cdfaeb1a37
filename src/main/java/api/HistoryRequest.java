package api;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import app.content.BookRecord;
import crypto.Crypto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购课记录: the courses the user has bought.
 */
public class HistoryRequest {
    private String baseUrl;
    private RequestParams clientInfo;
    private String uid;

    public HistoryRequest(String baseUrl, RequestParams clientInfo, String uid) {
        this.baseUrl = baseUrl;
        this.clientInfo = clientInfo;
        this.uid = uid;
    }

    /** The URL with the signed query (uid, time and the configured "sign" value). */
    public String getUrl() {
        Map<String, String> map = new HashMap<>();
        String time = DateUtils.formatFullDateTime(new Date());
        map.put("uid", uid);
        map.put("pkey", Crypto.encode(uid + time + AppConfig.getInstance().get("sign")));
        map.put("time", time);
        map.put("appVersion", clientInfo.value);
        map.put("appkey", clientInfo.title);
        map.put("random", clientInfo.type);
        return StringUtils.buildUrl(baseUrl + "/user2/GetBuyHistory", map);
    }

    /**
     * One record a purchase: firstValue the course name, secondValue the price, thirdValue the
     * time paid. Null when the server refuses or the body can't be read.
     */
    public List<BookRecord> parseRecords(String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (!"200".equals(object.optString("code"))) {
                return null;
            }
            JSONArray list = object.getJSONArray("list");
            List<BookRecord> records = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                BookRecord record = new BookRecord();
                record.firstValue = item.optString("gname");
                record.secondValue = item.optString("price");
                record.thirdValue = item.optString("paytime");
                records.add(record);
            }
            return records;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
