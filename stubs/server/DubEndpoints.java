// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dubbing: the dubbing books of an edition (data/dub/books.json), a book's chapters and videos and
 * a video's source zip (data/dub/catalogue.json, zips under data/files/dub/), and the users' dubs:
 * an uploaded MP3 is kept in memory and served at /dub/record/<name>; /dub/adduser publishes it with
 * its score (the sum of the lines' 0-5 scores, kept as their mean) and its account's nickname, and
 * the ranking and a user's list are made from what was published. The zips and covers are served
 * as files.
 */
class DubEndpoints {

    private static Map<String, AppServer.Endpoint> endpoints;
    private static final Map<String, byte[]> RECORDS = new HashMap<>();
    private static final List<JSONObject> DUBS = new ArrayList<>();

    static void register(Map<String, AppServer.Endpoint> map) {
        endpoints = map;
        endpoints.put("/book/GetDubList", (server, params, exchange) -> {
            if (!server.signed(params, "editionID", "time")) {
                return refused();
            }
            JSONArray books = new JSONArray(read(server, "books.json"));
            JSONArray list = new JSONArray();
            for (int i = 0; i < books.length(); i++) {
                if (String.valueOf(books.getJSONObject(i).getInt("bedition_id")).equals(params.get("editionID"))) {
                    list.put(books.getJSONObject(i));
                }
            }
            return new JSONObject().put("code", "200").put("bookList", list).toString();
        });
        endpoints.put("/dub/getcatelogbybookid", (server, params, exchange) -> {
            if (!server.signed(params, "bookid", "time")) {
                return refused();
            }
            JSONArray videos = catalogue(server, params.get("bookid"));
            if (videos == null) {
                return new JSONObject().put("code", "404").put("msg", "没有目录").toString();
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < videos.length(); i++) {
                list.put(video(exchange, params.get("bookid"), videos.getJSONObject(i)));
            }
            return new JSONObject().put("code", "200").put("list", list).toString();
        });
        endpoints.put("/dub/getsourceurl", (server, params, exchange) -> {
            if (!server.signed(params, "bookid", "time")) {
                return refused();
            }
            JSONArray list = new JSONArray();
            JSONObject video = find(server, params.get("bookid"), params.get("chapterid"), params.get("sectionid"));
            if (video != null && !video.getString("source").isEmpty()) {
                list.put(new JSONObject().put("source_url", video(exchange, params.get("bookid"), video).getString("source_url")));
            }
            return new JSONObject().put("code", "200").put("list", list).toString();
        });
        endpoints.put("/dub/upload", (server, params, exchange) -> upload(exchange));
        endpoints.put("/dub/adduser", (server, params, exchange) -> addDub(server, params));
        endpoints.put("/dub/toplist", (server, params, exchange) -> {
            if (!server.signed(params, "time")) {
                return refused();
            }
            return new JSONObject().put("code", "200").put("list", ranking(params)).toString();
        });
        endpoints.put("/dub/GetUserList", (server, params, exchange) -> {
            if (!server.signed(params, "mobile", "time")) {
                return refused();
            }
            JSONArray list = new JSONArray();
            synchronized (DUBS) {
                for (int i = DUBS.size() - 1; i >= 0; i--) {
                    JSONObject dub = DUBS.get(i);
                    if (dub.getString("mobile").equals(params.get("mobile")) && dub.getString("book_id").equals(params.get("bookid"))) {
                        JSONObject video = find(server, dub.getString("book_id"), dub.getString("chapter_id"), dub.getString("section_id"));
                        list.put(new JSONObject(dub.toString()).put("chapter_name", video == null ? "" : video.getString("chapter_name"))
                                .put("section_name", video == null ? "" : video.getString("section_name")));
                    }
                }
            }
            return new JSONObject().put("code", "200").put("list", list).toString();
        });
    }

    /** The multipart form's "file" part is kept under its file name; its URL is answered. */
    private static String upload(HttpExchange exchange) throws JSONException {
        byte[] body = (byte[]) exchange.getAttribute("body");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = type == null || !type.contains("boundary=") ? -1 : text.indexOf("name=\"file\"; filename=\"");
        if (part < 0) {
            return new JSONObject().put("code", "400").put("msg", "没有文件").toString();
        }
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        int nameStart = part + 23;
        String name = new File(text.substring(nameStart, text.indexOf('"', nameStart))).getName().replaceAll("[^\\w.-]", "");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        final byte[] file = Arrays.copyOfRange(body, start, text.indexOf(boundary, start));
        synchronized (RECORDS) {
            RECORDS.put(name, file);
        }
        endpoints.put("/dub/record/" + name, (server, params, ex) -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, file.length == 0 ? -1 : file.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file);
            }
            return "";
        });
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/dub/record/" + name;
        return new JSONObject().put("code", "200").put("record_url", url).toString();
    }

    /** Publishes an uploaded recording; the score sent is the lines' sum, kept as their mean. */
    private static String addDub(AppServer server, Map<String, String> params) throws JSONException {
        if (!server.signed(params, "bookid", "time")) {
            return refused();
        }
        String url = params.getOrDefault("record_url", "");
        synchronized (RECORDS) {
            if (!RECORDS.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
                return new JSONObject().put("code", "404").put("msg", "没有录音").toString();
            }
        }
        int lines = params.getOrDefault("summary", "").split("\\|").length;
        double score = Double.parseDouble(params.getOrDefault("score", "0")) / lines;
        String nickname = AccountsEndpoints.nicknameOf(params.getOrDefault("userid", ""));
        synchronized (DUBS) {
            DUBS.add(new JSONObject().put("id", String.valueOf(DUBS.size() + 1)).put("userid", params.getOrDefault("userid", ""))
                    .put("mobile", params.getOrDefault("mobile", "")).put("unick_name", nickname).put("score", score)
                    .put("summary", params.getOrDefault("summary", "")).put("record_url", url)
                    .put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("book_id", params.getOrDefault("bookid", "")).put("chapter_id", params.getOrDefault("chatperid", ""))
                    .put("section_id", params.getOrDefault("sectionid", "")));
        }
        return new JSONObject().put("code", "200").toString();
    }

    /** A video's dubs, each user's best one, best first. */
    private static JSONArray ranking(Map<String, String> params) throws JSONException {
        Map<String, JSONObject> best = new HashMap<>();
        synchronized (DUBS) {
            for (JSONObject dub : DUBS) {
                if (dub.getString("book_id").equals(params.get("bookid")) && dub.getString("chapter_id").equals(params.get("chapterid"))
                        && dub.getString("section_id").equals(params.get("sectionid"))) {
                    JSONObject other = best.get(dub.getString("userid"));
                    if (other == null || other.getDouble("score") < dub.getDouble("score")) {
                        best.put(dub.getString("userid"), dub);
                    }
                }
            }
        }
        List<JSONObject> dubs = new ArrayList<>(best.values());
        dubs.sort((a, b) -> Double.compare(b.optDouble("score"), a.optDouble("score")));
        return new JSONArray(dubs);
    }

    private static JSONObject video(HttpExchange exchange, String bookId, JSONObject video) throws JSONException {
        String source = video.getString("source");
        return new JSONObject().put("book_id", bookId).put("chapter_id", video.getString("chapter_id"))
                .put("chapter_name", video.getString("chapter_name")).put("section_id", video.getString("section_id"))
                .put("section_name", video.getString("section_name"))
                .put("source_url", source.isEmpty() ? "" : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + source);
    }

    private static JSONObject find(AppServer server, String bookId, String chapterId, String sectionId) throws IOException, JSONException {
        JSONArray videos = catalogue(server, bookId);
        for (int i = 0; videos != null && i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if (video.getString("chapter_id").equals(chapterId) && video.getString("section_id").equals(sectionId)) {
                return video;
            }
        }
        return null;
    }

    private static JSONArray catalogue(AppServer server, String bookId) throws IOException, JSONException {
        return new JSONObject(read(server, "catalogue.json")).optJSONArray(String.valueOf(bookId));
    }

    private static String read(AppServer server, String name) throws IOException {
        return new String(Files.readAllBytes(new File(server.getDataDir(), "dub/" + name).toPath()), StandardCharsets.UTF_8);
    }

    private static String refused() throws JSONException {
        return new JSONObject().put("code", "403").put("msg", "签名错误").toString();
    }
}
