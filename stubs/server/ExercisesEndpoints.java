// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exercises: a book's chapter catalogue with the user's progress, a chapter's questions (by edition
 * and catalogue number), the practice books of an edition (data/exercises/), and the answers the app
 * uploads, kept in memory by edition and catalogue number.
 */
class ExercisesEndpoints {

    /** username -> edition|catalog -> questionID -> answer (1 right, 0 wrong), as uploaded. */
    static final Map<String, Map<String, Map<String, Integer>>> SCORES = new ConcurrentHashMap<>();

    interface Json {
        String answer(AppServer server, Map<String, String> params) throws IOException, JSONException;
    }

    private static void put(Map<String, AppServer.Endpoint> endpoints, String path, Json json) {
        endpoints.put(path, (server, params, exchange) -> {
            try {
                return server.signed(params, "time") ? json.answer(server, params)
                        : "{\"code\":\"403\",\"msg\":\"签名错误\"}";
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        put(endpoints, "/exam/GetCatalog", (server, params) -> {
            JSONArray catalog = data(server, "catalog.json").optJSONArray(params.getOrDefault("bookId", ""));
            if (catalog == null) {
                return "{\"code\":\"404\",\"msg\":\"暂未开通\"}";
            }
            Map<String, Map<String, Integer>> mine = SCORES.getOrDefault(params.getOrDefault("username", ""), Map.of());
            JSONArray list = new JSONArray();
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject row = new JSONObject(catalog.getJSONObject(i).toString());
                Map<String, Integer> answers = mine.getOrDefault(row.getString("editionId") + "|" + row.getString("xuhao"), Map.of());
                row.put("bookId", params.get("bookId"));
                row.put("exam_count", answers.size());
                row.put("right_count", answers.values().stream().filter(a -> a == 1).count());
                list.put(row);
            }
            return new JSONObject().put("code", "200").put("CatalogList", list).toString();
        });
        put(endpoints, "/exam/GetList", (server, params) -> {
            JSONArray questions = data(server, "questions.json")
                    .optJSONArray(params.getOrDefault("editionId", "") + "|" + params.getOrDefault("catalog", ""));
            if (questions == null) {
                return "{\"code\":\"404\",\"msg\":\"暂未开通\"}";
            }
            return new JSONObject().put("code", "200").put("ExamList", questions).toString();
        });
        put(endpoints, "/ExamScore/add", (server, params) -> {
            JSONArray results;
            try {
                results = new JSONArray(params.getOrDefault("result", ""));
            } catch (JSONException e) {
                return "{\"code\":\"400\",\"msg\":\"没有成绩\"}";
            }
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                SCORES.computeIfAbsent(r.getString("username"), u -> new ConcurrentHashMap<>())
                        .computeIfAbsent(r.optString("editionID") + "|" + r.getString("catalog"), c -> new ConcurrentHashMap<>())
                        .put(r.getString("questionID"), r.getInt("answer"));
            }
            return "{\"code\":\"200\",\"msg\":\"ok\"}";
        });
        put(endpoints, "/book/GetPracticeList", (server, params) -> {
            JSONArray books = data(server, "practice.json").getJSONArray("bookList");
            JSONArray found = new JSONArray();
            for (int i = 0; i < books.length(); i++) {
                if (books.getJSONObject(i).getString("bedition_id").equals(params.get("editionID"))) {
                    found.put(books.getJSONObject(i));
                }
            }
            return new JSONObject().put("code", "200").put("bookList", found).toString();
        });
    }

    private static JSONObject data(AppServer server, String name) throws IOException, JSONException {
        File file = new File(server.getDataDir(), "exercises/" + name);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
