// Part of the stand-in for the app's server (see AppServer).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photo search: a user's search allowance (FREE_SEARCHES, less the searches reported used) and the
 * OCR service of R.string.YOUDAO_OCRAPI_URL, which "recognises" the photos whose MD5 (of the image
 * bytes) data/search/ocr.json lists and answers 12006 (not found) for any other.
 */
public class SearchEndpoints {

    static final int FREE_SEARCHES = 5;
    private static final Map<String, Integer> USED = new HashMap<>();

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/souti/GetPermission", SearchEndpoints::permission);
        endpoints.put("/souti/AddUsage", SearchEndpoints::addUsage);
        endpoints.put("/ocrquestionapi", SearchEndpoints::ocr);
    }

    /** The searches the user has made. */
    public static synchronized int used(String username) {
        return USED.getOrDefault(username, 0);
    }

    /** Records searches as used, as the usage report does. */
    public static synchronized void use(String username, int searches) {
        USED.put(username, used(username) + searches);
    }

    private static String refused(AppServer server, Map<String, String> p) {
        if (!server.signed(p, "username", "time")) {
            return "{\"code\":\"300\",\"msg\":\"签名错误\"}";
        }
        return p.getOrDefault("username", "").isEmpty() ? "{\"code\":\"404\",\"msg\":\"用户不存在\"}" : null;
    }

    private static synchronized String permission(AppServer server, Map<String, String> p, HttpExchange exchange) {
        String refused = refused(server, p);
        return refused != null ? refused
                : "{\"code\":\"200\",\"permission\":" + Math.max(0, FREE_SEARCHES - used(p.get("username"))) + "}";
    }

    private static synchronized String addUsage(AppServer server, Map<String, String> p, HttpExchange exchange) {
        String refused = refused(server, p);
        if (refused != null) {
            return refused;
        }
        use(p.get("username"), 1);
        return "{\"code\":\"200\"}";
    }

    private static String ocr(AppServer server, Map<String, String> p, HttpExchange exchange) throws IOException {
        Map<String, String> signed = new HashMap<>(p);
        signed.put("pkey", p.get("sign"));
        if (!server.signed(signed, "appKey", "img", "salt")) {
            return "{\"errorCode\":\"202\"}";
        }
        try {
            byte[] image = Base64.getDecoder().decode(p.getOrDefault("img", ""));
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(image)) {
                hash.append(String.format("%02x", b));
            }
            File file = new File(server.getDataDir(), "search/ocr.json");
            JSONObject known = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject data = known.optJSONObject(hash.toString());
            return data == null ? "{\"errorCode\":\"12006\"}" : new JSONObject().put("errorCode", "0").put("data", data).toString();
        } catch (IllegalArgumentException e) {
            return "{\"errorCode\":\"1001\"}";
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
