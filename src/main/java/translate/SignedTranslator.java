/*
 * Sends one text to a translation endpoint with a signed parameter set, English to Simplified
 * Chinese. It returns the raw response. Query, salt and url are fixed at construction, while the
 * timestamp and signature are rebuilt on each translate call.
 */
package translate;

import com.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 带签名的翻译工具类
 */
public class SignedTranslator {
    private String query;
    private String salt;
    private String url;

    /**
     * 构造函数
     * @param url 翻译API基础URL
     * @param salt 盐值
     * @param query 待翻译的文本
     */
    public SignedTranslator(String url, String salt, String query) {
        this.query = query;
        this.salt = salt;
        this.url = url;
    }

    /**
     * 构建请求参数
     * @return 包含签名的参数Map
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        // The timestamp is in whole seconds: 5000 ms gives "5".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String to = "zh-CHS";
        String from = "EN";

        // 生成签名
        String appKey = "YOUR_APP_KEY";
        String appSecret = "YOUR_APP_SECRET";
        // The signature uses StringUtils.signInput(query), but "q" carries the raw query.
        String queryStr = StringUtils.signInput(query);
        // The order is appKey, signed query, salt, timestamp, secret. Any change to the order or
        // pieces changes the digest sent as "sign".
        String sign = appKey + queryStr + salt + timestamp + appSecret;

        // 添加参数
        params.put("q", query);
        params.put("from", from);
        params.put("to", to);
        params.put("appKey", appKey);
        params.put("salt", salt);
        params.put("sign", StringUtils.digest(sign));
        params.put("signType", "v3");
        params.put("curtime", timestamp);
        // These three fields are sent as fixed values on every request.
        params.put("ext", "mp3");
        params.put("voice", "0");

        return params;
    }

    /**
     * 执行翻译请求
     * @return API返回的JSON字符串
     */
    public String translate() {
        return StringUtils.requestWithCharset(url, buildParams(), "UTF-8");
    }
}
