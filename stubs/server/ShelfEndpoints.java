// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shelf (data/shelf/shelf.json): the user's books (the free and trial books for everyone; a
 * book whose goods the user bought as the user's own, flag "n"; only for a licensed app, else code
 * "1"), the banners and the textbook editions. A book's download URL is RoomEndpoints'.
 */
public class ShelfEndpoints {

    /**
     * The app keys the server takes for genuine: none, as a licence server stand-in always refuses,
     * unless a test's own call adds one.
     */
    public static final Set<String> LICENSED = new HashSet<>();

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/book/GetBookListByUser", (server, params, exchange) -> {
            if (!server.signed(params, "uid", "time")) {
                return reply("403", "签名错误");
            }
            if (!LICENSED.contains(params.get("appkey")) || !"com.mibevel.PrimaryClassPhone".equals(params.get("packageName"))) {
                return reply("1", "请安装正版软件");
            }
            JSONArray books = new JSONArray();
            JSONArray all = shelf(server).getJSONArray("books");
            for (int i = 0; i < all.length(); i++) {
                JSONObject book = all.getJSONObject(i);
                String flag = flag(book, params.get("uid"));
                if (!flag.isEmpty()) {
                    books.put(new JSONObject().put("bid", book.get("bid")).put("bname", book.get("bname"))
                            .put("bcover_url", book.optString("cover")).put("bedition_id", book.get("edition"))
                            .put("bsubject_id", book.get("subject")).put("bgrade_id", book.get("grade"))
                            .put("type", book.optInt("type", 1)).put("free_flag", flag)
                            .put("fileType", book.get("fileType")).put("startTime", book.optString("startTime")));
                }
            }
            return new JSONObject().put("code", "200").put("msg", "").put("bookList", books).toString();
        });
        endpoints.put("/book/GetRecommend", (server, params, exchange) -> server.signed(params, "time")
                ? new JSONObject().put("code", "200").put("list", shelf(server).get("recommend")).toString()
                : reply("403", "签名错误"));
        endpoints.put("/book/GetEdition", (server, params, exchange) -> server.signed(params, "time")
                ? new JSONObject().put("code", "200").put("editionList", shelf(server).get("editionList")).toString()
                : reply("403", "签名错误"));
    }

    /** "n" for a book whose goods the user bought, else the book's own flag ("" for buyers only). */
    private static String flag(JSONObject book, String uid) throws JSONException {
        String gid = book.optString("gid");
        if (uid != null && !uid.isEmpty() && !gid.isEmpty() && GoodsEndpoints.isBought(uid, gid)) {
            return "n";
        }
        return book.getString("flag");
    }

    private static JSONObject shelf(AppServer server) throws IOException, JSONException {
        File file = new File(server.getDataDir(), "shelf/shelf.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static String reply(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }
}
