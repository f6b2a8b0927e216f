/*
 * Drives the rewards client against a RewardsServer that records each request's path and
 * parameters, and against small JDK HttpServer pages. It covers the session the activity starts
 * and the token it returns, an achievement unlock, the generated device id, SimpleRequest's signed
 * and cached fetches, and the parameters of each SessionClient call. Replies arrive on other
 * threads and through the main looper, so each check polls: idle the looper, sleep 20 ms, try
 * again up to a bound. The before- and after-methods start and stop the server around each test.
 */
package me.lorlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.velvitec.medievalandroid.AndroidMedievalActivity;
import com.velvitec.medievalandroid.GameDriver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.lorlato.api.Kiip;
import me.lorlato.http.ClientRulesTest.Result;
import me.lorlato.session.Reward;
import me.lorlato.session.SessionClient;
import me.lorlato.session.SimpleRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rewards.RewardsServer;

/**
 * The rewards client against the stand-in rewards service, as the game joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private RewardsServer server;

    @Before
    public void startServer() throws Exception {
        server = new RewardsServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the first recorded call to path, polling up to 500 times 20 ms apart, about 10
     * seconds, and fails with an AssertionError that names the path.
     */
    private RewardsServer.Call waitFor(String path) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (server.calls) {
                for (RewardsServer.Call call : server.calls) {
                    if (call.path.equals(path)) {
                        return call;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no call to " + path);
    }

    private void waitFor(Result result) throws InterruptedException {
        // Stops when the callback has either a reply or an error, or after 500 rounds; callers
        // assert afterwards, so a timeout shows up as a null json.
        for (int i = 0; i < 500 && result.json == null && result.error == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void sessionStartsWithTheActivityAndAnAchievementReachesTheService() throws Exception {
        // The test expects the activity's launch alone to start a session.
        Robolectric.buildActivity(AndroidMedievalActivity.class).setup();
        RewardsServer.Call start = waitFor("/1.0/session/start");
        assertEquals(AndroidMedievalActivity.KIIP_APP_KEY, start.params.get("app_key"));
        assertNotNull(start.params.get("installation_id"));
        // The client leaves out parameters whose value is empty, and orientation is one of them
        // here.
        assertFalse("an empty parameter is dropped", start.params.containsKey("orientation"));
        // the session start's reply gives the client its token
        SessionClient client = (SessionClient) GameDriver.read(Kiip.getInstance(), "client");
        // The token is set only once the start reply has been handled on another pass of the
        // looper, so it is polled for.
        for (int i = 0; i < 500 && client.sessionToken == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull(client.sessionToken);
        // the game's call, as GameField makes it
        Result result = new Result();
        Kiip.getInstance().unlockAchievement("killArcher-15", result);
        waitFor(result);
        assertTrue(result.json.optBoolean("success"));
        RewardsServer.Call unlock = waitFor("/1.0/achievement/unlock");
        assertEquals("killArcher-15", unlock.params.get("achievement_id"));
        // The unlock must carry the token set by the start reply.
        assertEquals("the session token from the start is sent", client.sessionToken, unlock.params.get("session_token"));
    }

    @Test
    public void withoutAUsableAndroidIdAGeneratedUdidIsStoredAndReused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With this fixed ANDROID_ID set, the client is expected not to use it and to send a
        // generated id instead.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Kiip.init(context, "key", "secret").startSession(null);
        String first = waitFor("/1.0/session/start").params.get("object_id");
        // Clearing the recorded calls makes the next waitFor find the second session start, not
        // the first.
        server.calls.clear();
        // A second init must read back the stored id, so both starts send the same object_id.
        Kiip.init(context, "key", "secret").startSession(null);
        String second = waitFor("/1.0/session/start").params.get("object_id");
        assertTrue(first, first.startsWith("android-gen-"));
        assertEquals(first, second);
    }

    @Test
    public void aSimpleRequestHandsTheSignedUrlsBodyToItsListener() throws Exception {
        final List<String> queries = new ArrayList<String>();
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Records each query string and answers every path with a 200 and the same small body.
        page.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "<p>reward</p>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        Kiip.init(RuntimeEnvironment.getApplication(), "key", "secret");
        final Map<String, Object> results = new HashMap<String, Object>();
        SimpleRequest.RequestResultListener listener = new SimpleRequest.RequestResultListener() {
            public void onResult(String string, Map<String, Object> userInfo) {
                // A null answer is stored as the string "null", so the map tells a null answer
                // apart from no answer yet.
                results.put((String) userInfo.get("name"), string == null ? "null" : string);
            }
        };
        try {
            new SimpleRequest().request("http://localhost:" + page.getAddress().getPort() + "/reward",
                    Collections.<String, Object>singletonMap("name", "page"), listener);
            // The empty URL is checked straight after the call with no polling, so its listener
            // must run before request returns.
            new SimpleRequest().request("", Collections.<String, Object>singletonMap("name", "empty"), listener);
            assertEquals("an empty URL answers at once", "null", results.get("empty"));
            for (int i = 0; i < 250 && !results.containsKey("page"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals("<p>reward</p>", results.get("page"));
            // The first fetch's query must carry an oauth_signature parameter, so the URL is
            // signed before it is sent.
            assertTrue(queries.get(0), queries.get(0).contains("oauth_signature="));
            new SimpleRequest().request("http://localhost:" + page.getAddress().getPort() + "/reward",
                    Collections.<String, Object>singletonMap("name", "again"), listener);
            for (int i = 0; i < 250 && !results.containsKey("again"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals("the same URL is served from the cache", "<p>reward</p>", results.get("again"));
            // Only one request reached the page: the second fetch of the same URL was answered
            // from the cache.
            assertEquals(1, queries.size());
        } finally {
            page.stop(0);
        }
        // After the page stops, a different path is fetched so the cache cannot answer it, and the
        // failure reaches the listener as null.
        new SimpleRequest().request("http://localhost:" + page.getAddress().getPort() + "/gone",
                Collections.<String, Object>singletonMap("name", "failed"), listener);
        for (int i = 0; i < 250 && !results.containsKey("failed"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("null", results.get("failed"));
    }

    @Test
    public void eachSessionCallIsASignedPostWithItsParameters() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A client built directly, with its token set by hand, makes calls without a session
        // start.
        SessionClient client = new SessionClient(context, "key", "secret");
        client.sessionToken = "token-1";
        Location here = new Location("gps");
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        Result location = new Result();
        client.updateLocation(here, location);
        client.submitScore("hard", 120, new Result(), "castle");
        Reward reward = new Reward(new JSONObject("{\"id\":\"r7\"}"));
        // Times are set in milliseconds and sent in seconds: 2500 becomes "2.5" and 4000 becomes
        // "4.0".
        reward.setNotificationTime(2500);
        reward.setFullscreenTime(4000);
        client.saveEvent("fullscreen_did_show", reward);
        client.getNotificationLayout(new Result());
        client.endSession(new Result());
        // Only the location reply is awaited here; the other calls are checked through the
        // server's records below.
        waitFor(location);
        assertTrue(location.json.optBoolean("success"));

        RewardsServer.Call at = waitFor("/1.0/session/location");
        assertEquals("48.5", at.params.get("lat"));
        assertEquals("token-1", at.params.get("session_token"));
        RewardsServer.Call score = waitFor("/1.0/leaderboard/score");
        assertEquals("120", score.params.get("score"));
        assertEquals("castle", score.params.get("tags"));
        RewardsServer.Call event = waitFor("/1.0/event/save");
        assertEquals("r7", event.params.get("reward_id"));
        assertEquals("not clicked: the notification's time too", "2.5", event.params.get("notification_time"));
        assertEquals("4.0", event.params.get("fullscreen_time"));
        assertNotNull(waitFor("/1.0/notification/layout").params.get("object_id"));
        assertEquals("token-1", waitFor("/1.0/session/end").params.get("session_token"));
    }
}
