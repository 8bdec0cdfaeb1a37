/*
 * Creates an order for one goods item. buildParams assembles a signed form, execute sends it to
 * baseUrl plus /goods/AddOrder through StringUtils.request and returns the raw body, and
 * parseResponse turns that body into a JSONObject. Each execute rebuilds the parameters, so the
 * timestamp and signature are fresh per call.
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

public class AddOrderRequest {
    private String goodId;
    private String userId;
    private String baseUrl;
    private RequestParams httpConfig;
    public AddOrderRequest(String baseUrl, RequestParams httpConfig, String userId, String goodId) {
        this.httpConfig = httpConfig;
        this.baseUrl = baseUrl;
        this.goodId = goodId;
        this.userId = userId;
    }

    private Map<String, String> buildParams() {
        // Without httpConfig no map is built, and null is passed on to the request.
        if (httpConfig == null) return null;
        Map<String, String> params = new HashMap<>();
        String nowTime = DateUtils.formatFullDateTime(new Date());
        StringBuilder pkeyBuilder = new StringBuilder();
        pkeyBuilder.append(nowTime)
                .append(AppConfig.getInstance().getString("sign"));
        // The pkey signature covers only the timestamp and the configured sign value, not the user
        // or goods id.
        String pkey = Crypto.encrypt(pkeyBuilder.toString());
        params.put("goodid", goodId);
        params.put("userid", userId);
        params.put("pkey", pkey);
        params.put("time", nowTime);
        params.put("appVersion", httpConfig.value);
        params.put("appVersionCode", httpConfig.remark);
        params.put("packageName", httpConfig.extra);
        params.put("appkey", httpConfig.title);
        params.put("random", httpConfig.type);
        return params;
    }

    public String execute() {
        String response = StringUtils.request(baseUrl + ("/goods/AddOrder"), buildParams());
        return response;
    }

    public JSONObject parseResponse(String response) {
        // Returns null for an empty body or invalid JSON; the code field is not checked here.
        if (StringUtils.isNotEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
