package me.lorlato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velvitec.medievalandroid.AndroidMedievalActivity;

import me.lorlato.api.Kiip;
import me.lorlato.api.KiipException;
import me.lorlato.session.SessionClient.SessionCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

    static class Result extends SessionCallback {
        JSONObject json;
        KiipException error;

        @Override
        public void onSuccess(JSONObject object) {
            json = object;
        }

        @Override
        public void onError(KiipException error) {
            this.error = error;
        }
    }

    private void waitFor(Result result) throws InterruptedException {
        for (int i = 0; i < 500 && result.json == null && result.error == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void sessionStartsWithTheActivityAndAnAchievementReachesTheService() throws Exception {
        Robolectric.buildActivity(AndroidMedievalActivity.class).setup();
        RewardsServer.Call start = waitFor("/1.0/session/start");
        assertEquals(AndroidMedievalActivity.KIIP_APP_KEY, start.params.get("app_key"));
        assertNotNull(start.params.get("installation_id"));
        // the game's call, as GameField makes it
        Result result = new Result();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Kiip.getInstance().unlockAchievement("killArcher-15", result);
        waitFor(result);
        assertTrue(result.json.optBoolean("success"));
        RewardsServer.Call unlock = waitFor("/1.0/achievement/unlock");
        assertEquals("killArcher-15", unlock.params.get("achievement_id"));
        assertNotNull("the session token from the start is sent", unlock.params.get("session_token"));
    }
}
