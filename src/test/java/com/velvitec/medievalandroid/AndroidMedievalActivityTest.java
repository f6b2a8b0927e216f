/*
 * Robolectric tests of the activity's refused licence path and of how its WebViewClient handles a
 * failed page.
 */
package com.velvitec.medievalandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidMedievalActivityTest {
    @Test
    public void theLicenceCheckRefusesAndExitClosesTheActivity() {
        // setup runs onCreate through onResume; idling the main looper then runs the runnables
        // that the licence callback posted.
        AndroidMedievalActivity activity = Robolectric.buildActivity(AndroidMedievalActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The test relies on the check being refused under the test runner, so no GameView is
        // added and the unlicensed dialog is shown.
        assertEquals("no game behind a refused check", 0,
                ((ViewGroup) activity.findViewById(R.id.mainGameViewArea)).getChildCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.unlicensed_dialog_title),
                ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle().toString());
        assertFalse(activity.isFinishing());
        // Clicking Exit runs the dialog's listener, which calls finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMoreGamesPageThatFailsStaysInTheErrorState() {
        AndroidMedievalActivity activity = Robolectric.buildActivity(AndroidMedievalActivity.class).setup().get();
        WebViewClient client = Shadows.shadowOf(AndroidMedievalActivity.webView).getWebViewClient();
        // Puts the shared state where GameView puts it when a load starts.
        GameView.currentWebViewState = GameView.WEB_VIEW_STATE_LOADING;
        client.onReceivedError(AndroidMedievalActivity.webView, -2, "no network", "http://www.games.example/");
        // An error followed by a finished page must leave the error state in place and the page
        // still invisible.
        client.onPageFinished(AndroidMedievalActivity.webView, "http://www.games.example/");
        assertEquals(GameView.WEB_VIEW_STATE_ERROR, GameView.currentWebViewState);
        assertEquals(View.INVISIBLE, AndroidMedievalActivity.webView.getVisibility());
        // The state is static and the test JVM keeps it across tests, so it is reset to the state
        // the other tests start from.
        GameView.currentWebViewState = GameView.WEB_VIEW_STATE_DIDNT_LOAD;
    }
}
