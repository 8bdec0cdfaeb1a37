// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listening FM: the class list, a class's books and a book's tracks, from data/fm/fm.json. Covers
 * and audio are files under data/files/fm/, named in the answers as URLs on the host asked.
 * Every request is signed over its time.
 */
class FmEndpoints {

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/fm/getclasslist", (server, params, exchange) -> answer(server, params, exchange, "classes", null, null));
        endpoints.put("/fm/getlist", (server, params, exchange) -> answer(server, params, exchange, "books", "classid", "cover"));
        endpoints.put("/fm/GetFm", (server, params, exchange) -> answer(server, params, exchange, "tracks", "bookid", "url"));
    }

    /**
     * The list under key: all of it, or the items whose filter field equals the parameter of that
     * name (tracks are kept per book and answered with their bookid); the link field made a URL.
     */
    private static String answer(AppServer server, Map<String, String> params, HttpExchange exchange,
                                 String key, String filter, String link) throws IOException {
        try {
            if (!server.signed(params, "time")) {
                return new JSONObject().put("code", "403").put("msg", "签名错误").toString();
            }
            JSONObject data = new JSONObject(new String(Files.readAllBytes(
                    new File(server.getDataDir(), "fm/fm.json").toPath()), StandardCharsets.UTF_8));
            String wanted = filter == null ? null : params.getOrDefault(filter, "");
            JSONArray items = "tracks".equals(key) ? data.getJSONObject(key).optJSONArray(wanted) : data.getJSONArray(key);
            JSONArray list = new JSONArray();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if ("tracks".equals(key)) {
                    item.put("bookid", wanted);
                } else if (filter != null && !wanted.equals(item.getString(filter))) {
                    continue;
                }
                if (link != null && !item.getString(link).isEmpty()) {
                    item.put(link, "http://" + exchange.getRequestHeaders().getFirst("Host") + item.getString(link));
                }
                list.put(item);
            }
            return new JSONObject().put("code", "200").put("list", list).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
