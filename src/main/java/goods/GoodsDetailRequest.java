/*
 * Fetches details of one goods item. execute posts the signed parameters from buildParams to
 * baseUrl plus /goods/GetGoodsDetail and returns the raw body, which parseResponse accepts only
 * when its code is "200".
 */
package goods;

import com.base.AppConfig;
import com.belbeza.okhttp.RequestParams;
import com.utils.DateUtils;
import com.utils.StringUtils;
import crypto.Crypto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 课程详情请求
 */

public class GoodsDetailRequest {
    private String goodsId;
    private String userId;
    private String baseUrl;
    private RequestParams httpConfig;

    /**
     * The goods id comes before the user id in the arguments, the reverse of AddOrderRequest.
     */
    public GoodsDetailRequest(String baseUrl, RequestParams httpConfig, String goodsId, String userId) {
        this.httpConfig = httpConfig;
        this.goodsId = goodsId;
        this.userId = userId;
        this.baseUrl = baseUrl;
    }

    private Map<String, String> buildParams() {
        // A missing httpConfig yields null parameters.
        if (httpConfig == null) return null;
        Map<String, String> params = new HashMap<>();
        String nowTime = DateUtils.formatFullDateTime(new Date());
        StringBuilder pkeyBuilder = new StringBuilder();
        // The signature input is user id, goods id, timestamp and the configured sign value,
        // concatenated in this order.
        pkeyBuilder.append(userId)
                .append(goodsId)
                .append(nowTime)
                .append(AppConfig.getInstance().getString("sign"));
        String pkey = Crypto.encrypt(pkeyBuilder.toString());
        params.put("uid", userId);
        params.put("goodsID", goodsId);
        params.put("pkey", pkey);
        params.put("time", nowTime);

        params.put("appVersion", httpConfig.value);
        params.put("appkey", httpConfig.title);
        params.put("random", httpConfig.type);
        return params;
    }

    public String execute() {
        String response = StringUtils.request(baseUrl + ("/goods/GetGoodsDetail"), buildParams());
        return response;
    }

    public JSONObject parseResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String resultCode = jsonObject.optString("code");
            // Any other code, or a body that is not valid JSON, gives null, so callers see a
            // single failure value.
            if (resultCode != null && "200".equals(resultCode)) { // 成功
                return jsonObject;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
