// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The course shop: the goods list (paged, filtered by subject and grade), a goods' detail with the
 * user's bought state and its trial book, the grades and subjects of the filters, and the pay
 * orders (WeChat and Alipay), from data/goods/catalogue.json. Orders stay unpaid: only a test's
 * own call to markPaid buys goods.
 */
public class GoodsEndpoints {

    static final int PAGE_SIZE = 12;

    /** The orders made, each {uid, goodsID, pay channel}; none is ever paid by the server. */
    public static final List<String[]> ORDERS = new ArrayList<>();
    /**
     * The one paid record: the goods each user has bought, with the time paid. The shelf, the
     * purchase history (AccountsEndpoints) and the course videos (VideoEndpoints) read it.
     */
    private static final Map<String, Map<String, String>> BOUGHT = new HashMap<>();

    /** A test's own call: the user has paid for the goods. */
    public static synchronized void markPaid(String uid, String goodsId) {
        BOUGHT.computeIfAbsent(uid, k -> new LinkedHashMap<>())
                .put(goodsId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    /** Whether the user has bought the goods (the shelf lists them as the user's own). */
    static synchronized boolean isBought(String uid, String goodsId) {
        return BOUGHT.getOrDefault(uid, Map.of()).containsKey(goodsId);
    }

    /** Whether the user has bought goods of the book (a course's videos). */
    static boolean ownsBook(AppServer server, String uid, String bookId) throws IOException, JSONException {
        JSONArray goods = catalogue(server).getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            if (goods.getJSONObject(i).getString("bid").equals(bookId) && isBought(uid, goods.getJSONObject(i).getString("gid"))) {
                return true;
            }
        }
        return false;
    }

    /** The user's purchases in the order paid: each goods' name, price and time paid. */
    static JSONArray history(AppServer server, String uid) throws IOException, JSONException {
        Map<String, String> paid;
        synchronized (GoodsEndpoints.class) {
            paid = new LinkedHashMap<>(BOUGHT.getOrDefault(uid, Map.of()));
        }
        JSONObject catalogue = catalogue(server);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> goods : paid.entrySet()) {
            JSONObject g = find(catalogue, goods.getKey());
            if (g != null) {
                list.put(new JSONObject().put("gname", g.get("gname")).put("price", g.get("price")).put("paytime", goods.getValue()));
            }
        }
        return list;
    }

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/goods/GetGoodsListTest", (server, params, exchange) -> {
            if (!server.signed(params, "subjectID", "gradeID", "time")) {
                return refused();
            }
            JSONObject catalogue = catalogue(server);
            JSONArray goods = catalogue.getJSONArray("goods");
            JSONArray page = new JSONArray();
            int skip = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
            for (int i = 0; i < goods.length() && page.length() < PAGE_SIZE; i++) {
                JSONObject g = goods.getJSONObject(i);
                if (matches(g, "subject", params.get("subjectID")) && matches(g, "grade", params.get("gradeID"))
                        && skip-- <= 0) {
                    page.put(new JSONObject().put("gid", g.get("gid")).put("gname", g.get("gname"))
                            .put("gsale_price", g.get("price")).put("gcover_url", catalogue.get("cover")));
                }
            }
            return new JSONObject().put("code", "200").put("isReview", catalogue.get("isReview"))
                    .put("goodsList", page).toString();
        });
        endpoints.put("/goods/GetGoodsDetail", (server, params, exchange) -> {
            if (!server.signed(params, "uid", "goodsID", "time")) {
                return refused();
            }
            JSONObject catalogue = catalogue(server);
            JSONObject g = find(catalogue, params.get("goodsID"));
            if (g == null) {
                return new JSONObject().put("code", "404").put("msg", "没有该课程").toString();
            }
            boolean bought = isBought(params.get("uid"), g.getString("gid"));
            JSONObject detail = new JSONObject().put("gid", g.get("gid")).put("gname", g.get("gname"))
                    .put("gsale_price", g.get("price")).put("gcover_url", catalogue.get("cover"))
                    .put("gdesc", catalogue.getString("desc") + "?gid=" + g.get("gid"))
                    .put("expiry_date", g.get("years"));
            JSONObject book = new JSONObject().put("bid", g.get("bid")).put("bname", g.get("gname"))
                    .put("bedition_id", g.get("edition")).put("bsubject_id", g.get("subject"))
                    .put("bgrade_id", g.get("grade")).put("type", g.get("type"))
                    .put("bdownload_url_try", g.optString("try"));
            return new JSONObject().put("code", "200").put("isbuy", bought ? "1" : "0").put("goodsDetail", detail)
                    .put("bookDetail", book).toString();
        });
        endpoints.put("/grade/GetClass", (server, params, exchange) -> {
            if (!server.signed(params, "time")) {
                return refused();
            }
            JSONObject catalogue = catalogue(server);
            return new JSONObject().put("code", "200").put("gradeList", catalogue.get("gradeList"))
                    .put("subjectList", catalogue.get("subjectList")).toString();
        });
        endpoints.put("/wx/app", (server, params, exchange) -> order(server, params, "wx"));
        endpoints.put("/ali/app", (server, params, exchange) -> order(server, params, "ali"));
    }

    /** Makes an unpaid order for a known user and goods; WeChat gets its pay fields, Alipay an order string. */
    private static String order(AppServer server, Map<String, String> params, String channel) throws IOException, JSONException {
        if (!server.signed(params, "id", "mobile", "time")) {
            return refused();
        }
        String uid = params.getOrDefault("userid", "");
        JSONObject g = find(catalogue(server), params.get("id"));
        if (uid.isEmpty() || g == null) {
            return new JSONObject().put("code", "404").put("msg", "下单失败").toString();
        }
        String orderNo;
        synchronized (GoodsEndpoints.class) {
            ORDERS.add(new String[] {uid, g.getString("gid"), channel});
            orderNo = "PC" + ORDERS.size();
        }
        Object content;
        if (channel.equals("wx")) {
            content = new JSONObject().put("appid", "primaryclass-wx").put("partnerid", "1000000001")
                    .put("prepayid", "wx" + orderNo).put("noncestr", orderNo).put("package", "Sign=WXPay")
                    .put("timestamp", params.getOrDefault("time", "")).put("sign", crypto.Crypto.hash(orderNo));
        } else {
            content = "out_trade_no=" + orderNo + "&subject=" + g.getString("gname") + "&total_amount=" + g.get("price");
        }
        return new JSONObject().put("code", "200").put("content", content).toString();
    }

    private static boolean matches(JSONObject goods, String key, String wanted) throws JSONException {
        return wanted == null || wanted.isEmpty() || wanted.equals(goods.getString(key));
    }

    private static JSONObject find(JSONObject catalogue, String gid) throws JSONException {
        JSONArray goods = catalogue.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            if (goods.getJSONObject(i).getString("gid").equals(gid)) {
                return goods.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject catalogue(AppServer server) throws IOException {
        File file = new File(server.getDataDir(), "goods/catalogue.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String refused() throws JSONException {
        return new JSONObject().put("code", "403").put("msg", "签名错误").toString();
    }
}
