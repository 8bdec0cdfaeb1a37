// Part of the stand-in for the app's server (see AppServer).
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's latest Android release (data/version/android.json), signed over the time; the app
 * compares its version with its own version code.
 */
class VersionEndpoints {

    static void register(Map<String, AppServer.Endpoint> endpoints) {
        endpoints.put("/Version/AndroidInfo", (server, params, exchange) -> {
            if (!server.signed(params, "time")) {
                return new JSONObject().put("code", "403").put("msg", "签名错误").toString();
            }
            JSONObject release = new JSONObject(new String(Files.readAllBytes(
                    new File(server.getDataDir(), "version/android.json").toPath()), StandardCharsets.UTF_8));
            return new JSONObject().put("code", "200").put("data", release).toString();
        });
    }
}
