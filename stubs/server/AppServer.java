package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import crypto.Crypto;

/**
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine.
 * The app's server URLs (res/values/strings.xml) name hosts that the hosts file beside this class
 * maps to 127.0.0.1, with no port, so it listens on port 80 of that address (the system properties
 * server.port and server.host may say otherwise). Each area adds the endpoints its screens call to ENDPOINTS; any other
 * path is served as a file (or the byte range asked for) from the data folder (stubs/server/data, or the system property
 * server.data). Requests are checked for the signature the app computes (see signed).
 */
public class AppServer {

    /** One endpoint: answers a request from its parameters, or null for 404. */
    public interface Endpoint {
        String answer(AppServer server, Map<String, String> params, HttpExchange exchange) throws Exception;
    }

    static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static {
        // Each area's endpoints, one line an area: XxxEndpoints.register(ENDPOINTS);
        ExercisesEndpoints.register(ENDPOINTS);
        AccountsEndpoints.register(ENDPOINTS);
        ToolsEndpoints.register(ENDPOINTS);
        GoodsEndpoints.register(ENDPOINTS);
        FmEndpoints.register(ENDPOINTS);
        ListenEndpoints.register(ENDPOINTS);
        DubEndpoints.register(ENDPOINTS);
        SearchEndpoints.register(ENDPOINTS);
        VideoEndpoints.register(ENDPOINTS);
        RoomEndpoints.register(ENDPOINTS);
        ShelfEndpoints.register(ENDPOINTS);
        VersionEndpoints.register(ENDPOINTS);
    }

    private final File dataDir;
    private final String sign;
    private HttpServer http;

    public AppServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "server.properties"))) {
            config.load(in);
        }
        sign = config.getProperty("sign");
    }

    /** Starts a server on the data folder and port the system properties name. */
    public static AppServer start() throws IOException {
        AppServer server = new AppServer(new File(System.getProperty("server.data", "stubs/server/data")));
        server.start(Integer.getInteger("server.port", 80));
        return server;
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(System.getProperty("server.host", "127.0.0.1"), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public File getDataDir() {
        return dataDir;
    }

    /**
     * True when the request's pkey is the app's signature over the named parameters, in that
     * order, followed by the shared sign value.
     */
    public boolean signed(Map<String, String> params, String... names) {
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            String value = params.get(name);
            text.append(value == null ? "" : value);
        }
        text.append(sign);
        return Crypto.hash(text.toString()).equals(params.get("pkey"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            exchange.setAttribute("body", body); // for endpoints that read other bodies (multipart)
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            Endpoint endpoint = ENDPOINTS.get(path);
            if (endpoint != null) {
                String answer = endpoint.answer(this, params, exchange);
                if (exchange.getResponseCode() != -1) {
                    return; // the endpoint sent its own answer (an image, a cookie)
                }
                if (answer == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            File file = new File(dataDir, "files" + path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(dataDir.getCanonicalPath())) {
                sendRange(exchange, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Sends a file, or the part of it that a "Range: bytes=a-b" header asks for (206), as the
     * app's chunked, resumable downloaders need.
     */
    static void sendRange(HttpExchange exchange, byte[] data) throws IOException {
        Matcher m = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        boolean partial = m.matches();
        int from = partial ? Integer.parseInt(m.group(1)) : 0;
        int to = partial && !m.group(2).isEmpty() ? Math.min(Integer.parseInt(m.group(2)), data.length - 1) : data.length - 1;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (partial) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, to - from + 1);
        }
        exchange.close();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Runs the server until the process ends. */
    public static void main(String[] args) throws IOException {
        start();
        System.out.println("app server stand-in on port " + Integer.getInteger("server.port", 80));
    }
}
