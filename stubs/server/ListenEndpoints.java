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
 * Textbook listening: the books of a grade, subject and term from data/listen/books.json. A book's
 * package is files/listen/<bid>.zip (SndLesson and SndWord with unit.xml, <unit>.mp3 and the
 * <unit>.lrce lyrics, encrypted under the password as BookFileReader forms it), its cover
 * files/listen/<bid>.png, both served as files.
 */
class ListenEndpoints {

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/listen/GetBookList", (server, params, exchange) -> {
            try {
                if (!server.signed(params, "grade", "subject", "term", "time")) {
                    return new JSONObject().put("code", "403").put("msg", "签名错误").toString();
                }
                File file = new File(server.getDataDir(), "listen/books.json");
                JSONArray books = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONArray found = new JSONArray();
                for (int i = 0; i < books.length(); i++) {
                    JSONObject book = books.getJSONObject(i);
                    if (String.valueOf(book.getInt("bgrade_id")).equals(params.get("grade"))
                            && String.valueOf(book.getInt("bsubject_id")).equals(params.get("subject"))
                            && book.getString("term").equals(params.get("term"))) {
                        found.put(book);
                    }
                }
                return new JSONObject().put("code", "200").put("bookList", found).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }
}
