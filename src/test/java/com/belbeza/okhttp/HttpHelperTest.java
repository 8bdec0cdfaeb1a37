/*
 * Starts an HttpServer on loopback at a free port, with handlers that echo, stall or cut a body
 * short. Requests go through HttpHelper's get, post and getResponse. Each callback writes into a
 * Result whose fields are volatile, because the delivering thread writes them and the test thread
 * reads them. Delivery is checked against the main looper. await keeps idling that looper so
 * posted callbacks can run. Two latches hold the /slow handler open until the test has cancelled
 * its tag.
 */
package com.belbeza.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.mibevel.PrimaryClassPhone.main.MyApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

/**
 * HttpHelper as the screens call it, against a server on this machine: results come back on the
 * main thread, failures reach onFailure, and a request cancelled by its tag delivers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private HttpServer server;
    private String base;
    /**
     * Counted down when /slow receives a request, so the test can cancel a call that is known to
     * be in flight.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    /**
     * Lets /slow answer. tearDown also counts it down so a still-waiting handler returns before
     * the server stops.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    /** What one callback received, and whether it ran on the main thread. */
    private static class Result {
        volatile String body;
        volatile Exception error;
        volatile boolean onMain;
        volatile boolean done;
    }

    private static class Recorder extends StringCallback {
        final Result result = new Result();

        @Override
        public void onSuccess(String s, Call call) {
            result.body = s;
            // onMain is true only when the callback runs on the main looper's thread.
            result.onMain = Looper.myLooper() == Looper.getMainLooper();
            result.done = true;
        }

        @Override
        public void onFailure(Call call, Exception e) {
            result.error = e;
            result.onMain = Looper.myLooper() == Looper.getMainLooper();
            result.done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The cached pool lets /echo be served while
        // /slow is blocked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/echo", exchange -> {
            // The reply is the raw query, then "|", then the User-Agent header, so one assertion
            // checks both the parameters and the header.
            byte[] out = (exchange.getRequestURI().getQuery() + "|"
                    + exchange.getRequestHeaders().getFirst("User-Agent")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.createContext("/slow", exchange -> {
            slowArrived.countDown();
            try {
                // Waits at most 5 s. An interrupt is ignored and the empty 200 is sent anyway.
                slowRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private static void await(Result result) throws InterruptedException {
        // Polls for at most 500 × 10 ms = 5 s. Each round idles the main looper so callbacks
        // posted to it run. On timeout it returns quietly and the caller's assertions fail.
        for (int i = 0; i < 500 && !result.done; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void getSendsParamsAndHeadersAndAnswersOnMainThread() throws Exception {
        // A LinkedHashMap keeps insertion order, which fixes the expected query as
        // editionID=3&pkey=abc.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("editionID", "3");
        params.put("pkey", "abc");
        Recorder recorder = new Recorder();
        HttpHelper.get(base + "/echo", params, "t1", recorder);
        await(recorder.result);
        assertEquals("editionID=3&pkey=abc|" + MyApplication.appChannel, recorder.result.body);
        assertTrue(recorder.result.onMain);

        // The older entry point with a raw Response, as the login captcha uses it.
        final Result raw = new Result();
        HttpHelper.getResponse(base + "/echo?x=1", "t1", new RawResponseCallback() {
            @Override
            public void onSuccess(okhttp3.Response response, Call call) {
                try {
                    // The body is read inside the callback, while the Response is still open.
                    raw.body = response.code() + ":" + response.body().string();
                } catch (java.io.IOException e) {
                    raw.error = e;
                }
                raw.done = true;
            }

            @Override
            public void onFailure(Call call, Exception e) {
                raw.error = e;
                raw.done = true;
            }
        });
        await(raw);
        assertEquals("200:x=1|" + MyApplication.appChannel, raw.body);
    }

    @Test
    public void refusedConnectionFailsAndCancelledTagDeliversNothing() throws Exception {
        // Binding to port 0 and closing again gives a port with no listener, so the POST is
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Recorder refused = new Recorder();
        // The cast picks the Map overload of post.
        HttpHelper.post("http://127.0.0.1:" + closedPort + "/x", (Map<String, String>) null, "t2", refused);
        await(refused.result);
        assertTrue(refused.result.error instanceof java.io.IOException);
        assertTrue(refused.result.onMain);

        Recorder cancelled = new Recorder();
        Recorder kept = new Recorder();
        HttpHelper.get(base + "/slow", "drop", cancelled);
        // Cancelling only after the server has the request makes the test cover an in-flight call.
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
        OkHttpRequest.cancelByTag("drop");
        slowRelease.countDown();
        // A request under another tag must still succeed, so cancelByTag only affects "drop".
        HttpHelper.get(base + "/echo?k=1", "keep", kept);
        await(kept.result);
        assertTrue(kept.result.body.startsWith("k=1|"));
        // Gives any late callback from the cancelled call time to be posted and run before
        // checking that none arrived.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertFalse(cancelled.result.done);
    }

    @Test
    public void bodyCutShortReachesOnFailure() throws Exception {
        server.createContext("/cut", exchange -> {
            // The handler declares 100 bytes, writes 5 and closes, so reading the body fails and
            // the failure must reach onFailure on the main thread.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write("short".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        Recorder cut = new Recorder();
        HttpHelper.get(base + "/cut", "t3", cut);
        await(cut.result);
        assertTrue(cut.result.error != null);
        assertTrue(cut.result.onMain);
    }
}
