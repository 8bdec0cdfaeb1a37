/*
 * Translates one text from English to Chinese through an HTTP endpoint and reads the first
 * translated string from the JSON reply. translate builds signed parameters and returns the raw
 * response. parseResult is then called on that text, since the two share no state beyond the
 * constructor's fields.
 */
package translate;

import com.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import crypto.Crypto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本翻译工具类
 */
public class TextTranslator {
    private String query;
    private String url;

    /**
     * 构造函数
     * @param url 翻译API基础URL
     * @param query 待翻译的文本
     */
    public TextTranslator(String url, String query) {
        this.query = query;
        this.url = url;
    }

    /**
     * 构建请求参数
     * @return 包含签名的参数Map
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        // This constant acts as both the salt and the signature's time part, so the same query
        // always yields the same sign.
        long timestamp = 1435660288L;

        // 生成签名
        String appId = "YOUR_APP_ID";
        String appSecret = "YOUR_APP_SECRET";
        // For query "cat", the signed string is appId, "cat", "1435660288" and appSecret joined in
        // that order, then passed to Crypto.hash.
        String signSource = appId + query + timestamp + appSecret;
        String sign = Crypto.hash(signSource);

        // 添加参数
        params.put("from", "en");
        params.put("to", "zh");
        params.put("appid", appId);
        params.put("salt", String.valueOf(timestamp));
        params.put("sign", sign);
        // The raw query is sent unencoded here; any encoding is left to
        // StringUtils.requestWithCharset.
        params.put("q", query);

        return params;
    }

    /**
     * 执行翻译请求
     * @return API返回的JSON字符串
     */
    public String translate() {
        return StringUtils.requestWithCharset(url, buildParams(), "UTF-8");
    }

    /**
     * 解析翻译结果
     * @param jsonStr API返回的JSON字符串
     * @return 翻译后的文本
     */
    public String parseResult(String jsonStr) {
        // An empty string is returned on null or empty input, a missing result, or any JSON error.
        String translatedText = "";

        if (StringUtils.isNotEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // getJSONArray throws when "trans_result" is missing or not an array, which ends
                // in the catch with "" returned.
                JSONArray resultArray = json.getJSONArray("trans_result");

                if (resultArray != null && resultArray.length() > 0) {
                    // Only the first result's "dst" is used; later entries are ignored.
                    JSONObject firstResult = (JSONObject) resultArray.get(0);
                    translatedText = firstResult.getString("dst");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return translatedText;
    }
}
