package me.lorlato.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.widget.EditText;

import com.velvitec.medievalandroid.GameDriver;

import java.io.File;
import java.io.FileOutputStream;

import me.lorlato.api.Kiip;
import me.lorlato.cache.FileCache;
import me.lorlato.installation.DeviceIds;
import me.lorlato.session.Reward;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rewards client's reward page, reward model, ids and file cache.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardPiecesTest {
    /** Records how the page's dialog was answered. */
    static class Answer implements JsResult.ResultReceiver {
        /**
         * Null until the dialog is answered; then "confirm", "confirm " plus the prompt's text, or
         * "cancel".
         */
        String how;
        final JsPromptResult result = new JsPromptResult(this);

        @Override
        public void onJsResultComplete(JsResult done) {
            // Alerts and confirms carry no string result, so only an answered prompt adds text,
            // e.g. "confirm Ada".
            how = result.getResult() ? "confirm" + (result.getStringResult() == null ? "" : " " + result.getStringResult()) : "cancel";
        }
    }

    @Test
    public void theRewardPageRunsScriptsKeepsLinksAndRefusesBadCertificates() {
        Context context = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RewardWebView view = new RewardWebView(context);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());

        RewardWebViewClient client = (RewardWebViewClient) Shadows.shadowOf(view).getWebViewClient();
        // True means the client takes the navigation itself and loads the link in this same view,
        // as the next line checks.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://rewards.example/next"));
        assertEquals("https://rewards.example/next", Shadows.shadowOf(view).getLastLoadedUrl());
        final boolean[] cancelled = new boolean[1];
        // The SslError is null, so the refusal cannot depend on the error's details; only cancel()
        // is overridden, to record that it was called.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        JsDialogChromeClient chrome = (JsDialogChromeClient) Shadows.shadowOf(view).getWebChromeClient();
        Answer alert = new Answer();
        chrome.onJsAlert(view, "https://rewards.example/page", "Claimed!", alert.result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is the host of the page's URL, not the whole URL.
        assertEquals("rewards.example", Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A dialog button's click is handled through a message on the main looper, so the looper
        // must run before the answer is read.
        ShadowLooper.idleMainLooper();
        assertEquals("confirm", alert.how);

        Answer confirm = new Answer();
        chrome.onJsConfirm(view, "https://rewards.example/page", "Sure?", confirm.result);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button cancels the result instead of confirming it false.
        assertTrue(Shadows.shadowOf(confirm.result).wasCancelled());

        Answer prompt = new Answer();
        chrome.onJsPrompt(view, "https://rewards.example/page", "Name?", "", prompt.result);
        // input is the field of the prompt just shown; its text is what the positive button
        // confirms.
        chrome.input.setText("Ada");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("confirm Ada", prompt.how);
        // The field shows the new prompt's default instead of keeping "Ada" from the previous
        // prompt.
        chrome.onJsPrompt(view, "https://rewards.example/page", "Name?", "Grace", new Answer().result);
        assertEquals("the next prompt shows its own default", "Grace", chrome.input.getText().toString());
    }

    @Test
    public void aRewardReadsItsPositionAndDelayFromItsJson() throws Exception {
        Reward full = new Reward(new JSONObject("{\"position\":\"fullscreen\",\"notification_time\":3,\"dialog_title\":\"Win\"}"));
        assertEquals(Kiip.Position.FULLSCREEN, full.getPosition());
        // notification_time is in seconds: 3 becomes 3000 ms.
        assertEquals(3000, full.getNotificationDelayMillis());
        assertEquals("Win", full.getDialogTitle());
        assertEquals(Kiip.Position.NOTIFICATION_BOTTOM_CENTER,
                new Reward(new JSONObject("{\"position\":\"notification_bottom\"}")).getPosition());

        // An unknown position falls back to the top center notification.
        Reward plain = new Reward(new JSONObject("{\"position\":\"sideways\"}"));
        assertEquals(Kiip.Position.NOTIFICATION_TOP_CENTER, plain.getPosition());
        // A missing notification_time means 10 seconds.
        assertEquals("no delay given: 10 s", 10000, plain.getNotificationDelayMillis());
        assertNull(plain.getDialogTitle());
        // The setter takes milliseconds while the getter gives seconds: 2500 becomes 2.5.
        plain.setNotificationTime(2500);
        assertEquals(2.5, plain.getNotificationTime(), 0);
    }

    @Test
    public void theInstallationIdIsMadeOnceAndKeptInItsDirectory() {
        // a new process: the test JVM keeps the id of an earlier test
        GameDriver.clearStatic(DeviceIds.class, "installationId");
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        DeviceIds.setDirectory(dir);
        String id = DeviceIds.getInstallationId();
        assertTrue(new File(dir, "installation-id").exists());
        // 36 is the length of a hyphenated UUID string: 32 hex digits and 4 hyphens.
        assertEquals(36, id.length());
        assertEquals(id, DeviceIds.getInstallationId());
        // Clearing the static forces the next call to read the id file instead of returning the
        // kept value.
        GameDriver.clearStatic(DeviceIds.class, "installationId");
        assertEquals("read back from its file", id, DeviceIds.getInstallationId());
    }

    @Test
    public void theFileCacheKeepsStringsBitmapsAndCopies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileCache cache = new FileCache(context, "rewards-test");
        // Mixed \n and \r\n must come back unchanged, so the cache cannot read line by line and
        // rejoin the lines.
        assertTrue(cache.saveString("title", "line one\nline two\r\nline three"));
        assertEquals("line one\nline two\r\nline three", cache.readString("title"));
        assertNull(cache.readString("missing"));

        File png = new File(context.getCacheDir(), "badge.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Width and height differ, so a swapped size would show.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(cache.copyFile(png.getPath(), "badge"));
        Bitmap badge = cache.loadBitmap("badge");
        assertEquals(4, badge.getWidth());
        assertEquals(3, badge.getHeight());
        assertTrue(cache.deleteFile("badge"));
        // Nothing is left to delete, so the second call gives false.
        assertFalse(cache.deleteFile("badge"));
        assertNull(cache.loadBitmap("badge"));
        assertFalse("a missing source is not cached", cache.copyFile(new File(context.getCacheDir(), "none.png").getPath(), "none"));
        // The slashes name a folder that does not exist; saveString gives false instead of
        // throwing.
        assertFalse("no folder to write in", cache.saveString("no/such/folder", "text"));
    }
}
