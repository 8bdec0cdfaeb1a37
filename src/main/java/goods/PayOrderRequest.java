/*
 * Requests a payment order for one goods item. buildParams signs the form, execute posts it to a
 * channel chosen by payType, and parseResponse keeps the reply only when its code is "200".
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
 * @description: 付款订单
 */

public class PayOrderRequest {
    private String goodsId;
    private String userId;
    private String mobile;
    private int payType;
    private String baseUrl;
    private RequestParams httpConfig;

    public PayOrderRequest(String baseUrl, RequestParams httpConfig, String goodsId, String userId, String mobile, int payType){
        this.httpConfig = httpConfig;
        this.baseUrl = baseUrl;
        this.goodsId = goodsId;
        this.userId = userId;
        this.mobile = mobile;
        this.payType = payType;
    }

    private Map<String, String> buildParams() {
        // Without httpConfig the request is sent with null parameters.
        if (httpConfig == null) return null;
        Map<String, String> params = new HashMap<>();
        String nowTime = DateUtils.formatFullDateTime(new Date());
        StringBuilder pkeyBuilder = new StringBuilder();
        // The signature input is goods id, mobile, timestamp and sign value in that order; the
        // user id is sent but not signed.
        pkeyBuilder.append(goodsId)
                .append(mobile)
                .append(nowTime)
                .append(AppConfig.getInstance().getString("sign"));
        String pkey = Crypto.encrypt(pkeyBuilder.toString());

        params.put("pkey", pkey);
        // The goods id travels under the key id here, not goodsID.
        params.put("id", goodsId);
        params.put("userid",userId);
        params.put("time", nowTime);
        params.put("mobile", mobile);
        // The platform is fixed to android; the key packagename is lowercase here, unlike
        // packageName in AddOrderRequest.
        params.put("plat", "android");
        params.put("appVersion", httpConfig.value);
        params.put("appkey", httpConfig.title);
        params.put("random", httpConfig.type);
        params.put("packagename", httpConfig.extra);
        return params;
    }

    public String execute() {
        String response;
        // payType 1 posts to /wx/app; every other value, including 0 or negatives, goes to
        // /ali/app.
        if (payType == 1) {
            response = StringUtils.request(baseUrl + ("/wx/app"), buildParams());
        } else {
            response = StringUtils.request(baseUrl + ("/ali/app"), buildParams());
        }
        return response;
    }

    public JSONObject parseResponse(String response) {
        try {
            // Invalid JSON and any code other than "200" both give null.
            JSONObject jsonObject = new JSONObject(response);
            String resultCode = jsonObject.optString("code");
            if (resultCode != null && "200".equals(resultCode)) { // 成功
                return jsonObject;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
