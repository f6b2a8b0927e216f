/*
 * Tests SessionClient's handling of replies and the response cache behind RequestManager. reply
 * builds a Request by hand with a body and status, puts a Result into its extras under "callback",
 * and calls onSuccess directly, so the reply branches run with no network. The other tests serve
 * fixed bodies from a JDK HttpServer on a free port and run real requests, waiting on each through
 * finish. Result is public so RewardsTest can use it to capture session answers too.
 */
package me.lorlato.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import me.lorlato.api.KiipException;
import me.lorlato.cache.FileCache;
import me.lorlato.session.SessionClient;
import me.lorlato.session.SessionClient.SessionCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rules the rewards client's jobs rest on: SessionClient's reply branches and the response
 * cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
    /** Keeps what a session call answered. */
    public static class Result extends SessionCallback {
        /**
         * Stays null until onSuccess stores a reply.
         */
        public JSONObject json;
        public KiipException error;

        @Override
        public void onSuccess(JSONObject object) {
            json = object;
        }

        @Override
        public void onError(KiipException error) {
            this.error = error;
        }
    }

    private static Result reply(String body, int status) {
        Context context = RuntimeEnvironment.getApplication();
        SessionClient client = new SessionClient(context, "key", "secret");
        Request request = new Request("https://api.rewards.example/1.0/session/info");
        request.responseBody = body.getBytes(StandardCharsets.UTF_8);
        request.statusCode = status;
        Result result = new Result();
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("callback", result);
        request.setExtras(extras);
        // onSuccess is called directly even for statuses 401 and 500, so the body and status alone
        // decide whether the callback gets onSuccess or onError.
        client.onSuccess(request);
        return result;
    }

    @Test
    public void sessionRepliesReachTheCallbackOrBecomeErrors() {
        // A body with success true is handed to the callback whole, with no error set.
        Result ok = reply("{\"success\":true,\"session_token\":\"t\"}", 200);
        assertEquals("t", ok.json.optString("session_token"));
        assertNull(ok.error);

        // A body with error true becomes an error that carries the HTTP status and the body's
        // message.
        Result refused = reply("{\"error\":true,\"message\":\"bad key\"}", 401);
        assertEquals(401, refused.error.getStatus());
        assertEquals("bad key", refused.error.getMessage());

        // Valid JSON with neither flag gives an invalid-response error; a body that is not JSON
        // gives a parse error, whatever the status.
        assertEquals("Invalid server reponse", reply("{\"ok\":1}", 200).error.getMessage());
        assertEquals("Error parsing JSON", reply("<html>", 500).error.getMessage());
    }

    @Test
    public void aCachedReplyIsServedWithItsStatusAndHeaders() throws Exception {
        // The handler runs on the server's thread, so the hit count is an AtomicInteger.
        final AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system choose a free port, read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = "line one\nline two".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Kind", "promo");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/promo";
        // The cache keeps its files in the app's cache-test area and is attached to each request
        // in fetch.
        RequestManager cache = new RequestManager(
                new FileCache(RuntimeEnvironment.getApplication(), "cache-test"), "key", "secret");
        try {
            Request first = fetch(url, cache);
            assertEquals("line one\nline two", first.getResponseText());
            assertEquals(1, hits.get());

            Request second = fetch(url, cache);
            // The second fetch must come from the cache with the server still at one hit, keeping
            // the status, the custom header and the body with its newline.
            assertTrue(second.fromCache);
            assertEquals(1, hits.get());
            assertEquals(200, second.getStatusCode());
            assertEquals("promo", second.getResponseHeader("X-Kind").getValue());
            assertEquals("line one\nline two", second.getResponseText());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadsGiveTheirConnectionsBack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "a file".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/file";
        try {
            for (int i = 0; i < 3; i++) {
                Request download = new Request(url);
                // The folders no/folder do not exist under the files directory, so the download
                // file cannot be opened.
                download.setDownloadPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "no/folder/file").getPath());
                assertEquals("a path that cannot be opened fails", Boolean.FALSE, finish(download));
            }
            // After three failed downloads a plain request must still finish; the test expects
            // each failure to give its connection back.
            assertEquals("the pool still has a connection", Boolean.TRUE, finish(new Request(url)));
        } finally {
            server.stop(0);
        }
    }

    private static Request fetch(String url, RequestManager cache) throws InterruptedException {
        Request request = new Request(url);
        request.setResponseCache(cache);
        assertEquals("succeeded", Boolean.TRUE, finish(request));
        return request;
    }

    /** Runs the request and waits for its end: true when it succeeded, null when it hangs. */
    private static Boolean finish(Request request) throws InterruptedException {
        // A one-element array lets the anonymous listener set the outcome; null means it has not
        // finished.
        final Boolean[] done = new Boolean[1];
        request.setListener(new Request.RequestListener() {
            public void onStart(Request r) {
            }

            public void onSuccess(Request r) {
                done[0] = true;
            }

            public void onFailure(Request r) {
                done[0] = false;
            }
        });
        request.execute();
        // Polls up to 250 times, 20 ms apart, about 5 seconds, idling the main looper so listener
        // calls posted there run.
        for (int i = 0; i < 250 && done[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return done[0];
    }
}
