package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video courses: a course's chapters and videos (data/video/courses.json, by book id, in order) and
 * a video's address. The first two videos of a course's first chapter are its trial and go to
 * anyone; the others only to a user who bought the course (a test's own markPaid call); a video
 * with no file yet is not open (empty address). The course videos (files/vod/...) are served in the
 * parts the app's downloader asks for ("Range: bytes=a-b", answered 206). The English and cartoon
 * catalogues, covers, videos and subtitles are plain files under files/video, files/cartoon_c and
 * files/cartoon.
 */
public class VideoEndpoints {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Set<String> OWNED = new HashSet<>();

    /** A test's own call: the user has bought the course. */
    public static synchronized void markPaid(String uid, String bookId) {
        OWNED.add(uid + "|" + bookId);
    }

    private static synchronized boolean owns(String uid, String bookId) {
        return OWNED.contains(uid + "|" + bookId);
    }

    interface Json {
        String answer(AppServer server, Map<String, String> params) throws IOException, JSONException;
    }

    private static void put(Map<String, AppServer.Endpoint> endpoints, String path, Json json) {
        endpoints.put(path, (server, params, exchange) -> {
            try {
                return json.answer(server, params);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        for (String video : new String[]{"s1", "s2", "s3"}) {
            endpoints.put("/vod/3313/" + video + ".mp4", VideoEndpoints::file);
        }
        put(endpoints, "/video/GetVideoByBookid", (server, params) -> {
            if (!server.signed(params, "bookid", "time")) {
                return refused();
            }
            JSONArray videos = course(server, params.get("bookid"));
            if (videos == null) {
                return new JSONObject().put("code", "404").put("msg", "没有该课程").toString();
            }
            JSONArray list = new JSONArray();
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = new JSONObject(videos.getJSONObject(i).toString());
                video.remove("file");
                list.put(video.put("video_url", ""));
            }
            return new JSONObject().put("code", "200").put("productList", list).toString();
        });
        put(endpoints, "/file/getvideo", (server, params) -> {
            if (!server.signed(params, "bookid", "userid", "time")) {
                return refused();
            }
            JSONArray videos = course(server, params.get("bookid"));
            String firstChapter = null;
            int inFirstChapter = 0;
            for (int i = 0; videos != null && i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                String chapter = video.getString("chapter_id");
                if (firstChapter == null) {
                    firstChapter = chapter;
                }
                boolean trial = chapter.equals(firstChapter) && inFirstChapter++ < 2;
                if (chapter.equals(params.get("chapterid")) && video.getString("section_id").equals(params.get("sectionid"))) {
                    String file = video.getString("file");
                    boolean open = !file.isEmpty() && (trial || owns(params.get("userid"), params.get("bookid")));
                    String url = open ? "http://d.shelfapp.example" + file : "";
                    return new JSONObject().put("code", "200")
                            .put("video", new JSONArray().put(new JSONObject().put("video_url", url))).toString();
                }
            }
            return new JSONObject().put("code", "404").put("msg", "没有该视频").toString();
        });
    }

    private static String file(AppServer server, Map<String, String> params, HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(new File(server.getDataDir(), "files" + exchange.getRequestURI().getPath()).toPath());
        Matcher m = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        int from = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        int to = m.matches() && !m.group(2).isEmpty() ? Math.min(Integer.parseInt(m.group(2)), data.length - 1) : data.length - 1;
        if (m.matches()) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.sendResponseHeaders(m.matches() ? 206 : 200, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, to - from + 1);
        }
        return null;
    }

    private static JSONArray course(AppServer server, String bookId) throws IOException, JSONException {
        File file = new File(server.getDataDir(), "video/courses.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONArray(String.valueOf(bookId));
    }

    private static String refused() throws JSONException {
        return new JSONObject().put("code", "403").put("msg", "签名错误").toString();
    }
}
