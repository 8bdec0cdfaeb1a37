// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;


import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crypto.Crypto;

/**
 * The learning tools: the character, word and idiom dictionaries and the Youdao translation (outside
 * services), the stroke-order look-up, the dictation catalogue and a lesson's dictation page and the
 * composition library, each answered from its file in data/tools/; and the math tile's folder page.
 */
class ToolsEndpoints {

    static final int PAGE_SIZE = 50;

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/xhzd/query", (server, params, exchange) -> dictionary(server, "zidian.json", params, "error_code", 0, 215701));
        endpoints.put("/cidian/query", (server, params, exchange) -> dictionary(server, "cidian.json", params, "status", "0", "201"));
        endpoints.put("/chengyu/query", (server, params, exchange) -> dictionary(server, "chengyu.json", params, "error_code", 0, 215801));
        endpoints.put("/zidian/GetInfo", (server, params, exchange) -> {
            if (!server.signed(params, "word", "time")) {
                return refused();
            }
            String word = params.getOrDefault("word", "");
            String name = word.isEmpty() ? "" : Integer.toHexString(word.codePointAt(0)) + ".gif";
            if (name.isEmpty() || !new File(server.getDataDir(), "files/bishun/" + name).isFile()) {
                return obj("code", "404", "msg", "没有笔顺图").toString();
            }
            String image = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/bishun/" + name;
            return obj("code", "200", "data", obj("image", image)).toString();
        });
        endpoints.put("/youdao/api", (server, params, exchange) -> youdao(server, params));
        endpoints.put("/ting/mulu", (server, params, exchange) -> {
            String eid = params.getOrDefault("eid", ""), gname = params.getOrDefault("gname", "");
            if (!Crypto.encrypt(eid + gname + params.getOrDefault("time", "")).equals(params.get("pkey"))) {
                return refused();
            }
            JSONObject edition = data(server, "tingxie-mulu.json").optJSONObject(eid);
            JSONArray units = edition == null ? null : edition.optJSONArray(gname);
            return units == null ? obj("code", "404", "msg", "没有目录").toString() : obj("code", "200", "mulu", units).toString();
        });
        endpoints.put("/tingxie", (server, params, exchange) -> {
            JSONObject edition = data(server, "tingxie-mulu.json").optJSONObject(params.getOrDefault("eid", ""));
            JSONArray units = edition == null ? null : edition.optJSONArray(params.getOrDefault("gname", ""));
            for (int i = 0; units != null && i < units.length(); i++) {
                JSONObject unit = units.getJSONObject(i);
                if (unit.getString("title").equals(params.get("title"))) {
                    StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>听写助手</title></head><body><h3>")
                            .append(unit.getString("title")).append("</h3>");
                    JSONArray words = unit.getJSONArray("words");
                    for (int w = 0; w < words.length(); w++) {
                        page.append("<p>").append(words.getString(w)).append("</p>");
                    }
                    return html(exchange, page.append("</body></html>").toString());
                }
            }
            return null;
        });
        endpoints.put("/math", (server, params, exchange) -> html(exchange,
                Files.readString(new File(server.getDataDir(), "files/math/index.html").toPath())));
        endpoints.put("/SelnoNex/GetBaseList", (server, params, exchange) -> {
            if (!server.signed(params, "time")) {
                return refused();
            }
            JSONArray essays = data(server, "selnonex.json").getJSONArray("essays");
            JSONArray found = new JSONArray();
            String[] keys = {"gradeid", "typeid", "level"};
            int page = Integer.parseInt(params.getOrDefault("page", "1"));
            int skip = (page - 1) * PAGE_SIZE;
            for (int i = 0; i < essays.length() && found.length() < PAGE_SIZE; i++) {
                JSONObject essay = essays.getJSONObject(i);
                boolean match = essay.getString("name").contains(params.getOrDefault("name", ""));
                for (String key : keys) {
                    String wanted = params.getOrDefault(key, "");
                    match &= wanted.isEmpty() || wanted.equals(essay.getString(key));
                }
                if (match && skip-- <= 0) {
                    JSONObject row = new JSONObject();
                    for (String key : new String[] {"zuowenid", "name", "gradeid", "typeid", "wordid", "writer", "time"}) {
                        row.put(key, essay.get(key));
                    }
                    found.put(row);
                }
            }
            return obj("code", "200", "baseList", found).toString();
        });
        endpoints.put("/SelnoNex/GetContent", (server, params, exchange) -> {
            if (!server.signed(params, "time")) {
                return refused();
            }
            JSONArray essays = data(server, "selnonex.json").getJSONArray("essays");
            for (int i = 0; i < essays.length(); i++) {
                JSONObject essay = essays.getJSONObject(i);
                if (essay.getString("zuowenid").equals(params.get("id"))) {
                    JSONObject content = obj("id", essay.get("zuowenid"), "content", essay.get("content"), "comment",
                            essay.get("comment"), "school", essay.get("school"), "teacher", essay.get("teacher"));
                    return obj("code", "200", "content", new JSONArray().put(content)).toString();
                }
            }
            return obj("code", "404", "content", new JSONArray()).toString();
        });
        endpoints.put("/SelnoNex/GetInfo", (server, params, exchange) -> {
            if (!server.signed(params, "time")) {
                return refused();
            }
            JSONArray menu = data(server, "selnonex.json").getJSONObject("menus").optJSONArray(params.getOrDefault("typeid", ""));
            return menu == null ? obj("code", "404", "msg", "没有菜单").toString() : obj("code", "200", "list", menu).toString();
        });
    }

    /** One entry of a dictionary file by its word: found under successCode, else missCode. */
    private static String dictionary(AppServer server, String file, Map<String, String> params, String codeKey,
            Object successCode, Object missCode) throws IOException, JSONException {
        JSONObject entry = data(server, file).optJSONObject(params.getOrDefault("word", ""));
        if (entry == null) {
            return obj(codeKey, missCode, "reason", "查询不到").toString();
        }
        return obj(codeKey, successCode, "reason", "success", "result", entry).toString();
    }

    /**
     * The Youdao text translation, signature v3: SHA-256 of appKey, the input form of q, salt,
     * curtime and the app's secret. Error 108 for an unknown app, 202 for a bad signature, 302
     * for a word the dictionary lacks.
     */
    private static String youdao(AppServer server, Map<String, String> params) throws IOException, JSONException {
        JSONObject data = data(server, "youdao.json");
        String q = params.getOrDefault("q", "");
        String secret = data.getJSONObject("apps").optString(params.getOrDefault("appKey", ""), null);
        if (secret == null) {
            return obj("errorCode", "108").toString();
        }
        String input = q.length() <= 20 ? q : q.substring(0, 10) + q.length() + q.substring(q.length() - 10);
        String sign = sha256(params.get("appKey") + input + params.getOrDefault("salt", "")
                + params.getOrDefault("curtime", "") + secret);
        if (!"v3".equals(params.get("signType")) || !sign.equals(params.get("sign"))) {
            return obj("errorCode", "202").toString();
        }
        // This stub answers only words listed in youdao.json, looked up by the lower-cased q, and
        // returns error 302 for any other text. The Youdao translation service instead translates
        // free text rather than looking it up in a fixed list.
        JSONObject word = data.getJSONObject("words").optJSONObject(q.toLowerCase());
        if (word == null) {
            return obj("errorCode", "302", "query", q).toString();
        }
        JSONObject answer = new JSONObject(word.toString());
        answer.put("errorCode", "0");
        answer.put("query", q);
        return answer.toString();
    }

    private static JSONObject data(AppServer server, String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(server.getDataDir(), "tools/" + name).toPath());
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Sends a page as the endpoint's own answer. */
    private static String html(HttpExchange exchange, String page) throws IOException {
        AppServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        return page;
    }

    private static String refused() {
        return obj("code", "403", "msg", "签名错误").toString();
    }

    private static JSONObject obj(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
