/*
 * Requests the download address of one book and parses the reply. The constructor stores the
 * server root, the app-info params and the user, session and book ids. Each call to
 * fetchDownloadUrl builds a new signed parameter map and posts it through StringUtils.request.
 * parseDownloadResponse then turns the returned body into JSON for the caller.
 */
package book;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;

import security.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 书籍下载地址接口请求封装
 */
public class BookDownloadRequest {
    private RequestParams config;
    private String uid;
    private String sid;
    private String bookId;
    private String baseUrl;

    public BookDownloadRequest(String baseUrl, RequestParams config, String uid, String sid, String bookId) {
        this.config = config;
        this.uid = uid;
        this.sid = sid;
        this.bookId = bookId;
        this.baseUrl = baseUrl;
    }

    /**
     * Returns null when no app info was given. Otherwise the digest covers uid, book id, the
     * current time and the "sign" config value, in that order, and that same time string is also
     * sent as "time".
     */
    private Map<String, String> buildParams() {
        if (config == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        String time = DateUtils.formatFullDateTime(new Date());
        String sortKey = Crypto.digest(uid + bookId + time + AppConfig.getInstance().getString("sign"));

        params.put("time", time);
        params.put("uid", uid);
        params.put("pkey", sortKey);
        params.put("sid", sid);
        params.put("bookID", bookId);
        // The app-info fields map as value to appVersion, remark to appVersionCode, extra to
        // packageName, title to appkey and type to random.
        params.put("appVersion", config.value);
        params.put("appVersionCode", config.remark);
        params.put("packageName", config.extra);
        params.put("appkey", config.title);
        params.put("random", config.type);
        return params;
    }

    public String fetchDownloadUrl() {
        Map<String, String> params = buildParams();
        String url = baseUrl + "/book/GetBookDownLoadUrl";
        return StringUtils.request(url, params);
    }

    /**
     * 解析响应，返回 JSONObject
     */
    public JSONObject parseDownloadResponse(String body) {
        JSONObject result = null;
        if (!StringUtils.isNotEmpty(body)) {
            return result;
        }
        // result is assigned before "code" is read, so a reply with no "code" or "msg" still comes
        // back as a parsed object. Only an empty or non-JSON body gives null, and the caller must
        // check "code" itself.
        try {
            result = new JSONObject(body);
            String code = result.getString("code");
            if (code == null || !code.equals("200")) {
                result.getString("msg");
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return result;
    }

}
