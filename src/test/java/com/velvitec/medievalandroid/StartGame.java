/*
 * Launches the game activity under Robolectric, lets the main looper run what launch posted, then
 * prints what the user first faces: the latest alert dialog's title, message and positive button.
 * When no dialog was shown, it prints the game view area instead. It reports by printing, not by
 * asserting.
 */
package com.velvitec.medievalandroid;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): Android's launch of the activity, then what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() {
        AndroidMedievalActivity activity = Robolectric.buildActivity(AndroidMedievalActivity.class).setup().get();
        // Work posted to the main looper during launch, such as showing a dialog, runs only when
        // the looper is idled, so reading the dialog before this could miss it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("No dialog; the game view is " + activity.findViewById(R.id.mainGameViewArea));
            return;
        }
        // The title is read through the dialog's shadow because AlertDialog has no public title
        // getter.
        System.out.println("Dialog title:  " + ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle());
        System.out.println("Dialog body:   " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println("Dialog button: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }
}
