// Part of the stand-in for the app's server (see AppServer).
package server;


import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video courses: a course's chapters and videos (data/video/courses.json, by book id, in order) and
 * a video's address. The first two videos of a course's first chapter are its trial and go to
 * anyone; the others only to a user who bought the course's goods (GoodsEndpoints.markPaid); a video
 * with no file yet is not open (empty address). The course videos (files/vod/...), the English and
 * cartoon catalogues, covers, videos and subtitles are plain files under files/video, files/cartoon_c
 * and files/cartoon.
 */
public class VideoEndpoints {

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/video/GetVideoByBookid", (server, params, exchange) -> {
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
        endpoints.put("/file/getvideo", (server, params, exchange) -> {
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
                    boolean open = !file.isEmpty() && (trial || GoodsEndpoints.ownsBook(server, params.get("userid"), params.get("bookid")));
                    String url = open ? "http://d.shelfapp.example" + file : "";
                    return new JSONObject().put("code", "200")
                            .put("video", new JSONArray().put(new JSONObject().put("video_url", url))).toString();
                }
            }
            return new JSONObject().put("code", "404").put("msg", "没有该视频").toString();
        });
    }

    private static JSONArray course(AppServer server, String bookId) throws IOException, JSONException {
        File file = new File(server.getDataDir(), "video/courses.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONArray(String.valueOf(bookId));
    }

    private static String refused() throws JSONException {
        return new JSONObject().put("code", "403").put("msg", "签名错误").toString();
    }
}
