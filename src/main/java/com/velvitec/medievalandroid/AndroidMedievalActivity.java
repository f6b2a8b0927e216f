/*
 * Sets up the layout with the more-games WebView hidden, starts the rewards client, and then
 * either sends a store licence check or adds the game at once. GameView's static web-view state is
 * shared with the WebViewClient here: a load that GameView marks as loading becomes loaded, and
 * the page is shown, or it becomes error. Until startGame runs, gameView is null, and the pause,
 * resume and destroy callbacks skip it. A refused or failed check shows a dialog whose one button
 * finishes the activity.
 */
package com.velvitec.medievalandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.velvitec.medievalandroid.config.MedievalConfig;

import me.lorlato.api.Kiip;

/**
 * The program's start: checks the licence, then puts the game view in the layout and hands the
 * lifecycle on to it.
 */
public class AndroidMedievalActivity extends Activity {
	public static final String KIIP_APP_KEY = "YOUR_KIIP_APP_KEY";
	public static final String KIIP_APP_SECRET = "YOUR_KIIP_APP_SECRET";

	/**
	 * Set by GameView on screens 1024 or more wide, which use the larger fonts.
	 */
	public static boolean iPhone4Build = false;
	/**
	 * The more-games page, hidden until it has loaded.
	 */
	public static WebView webView;

	/**
	 * Null until startGame runs, which happens only after an allowed check on the store-licence
	 * build, so every lifecycle method checks it first.
	 */
	private GameView gameView;
	/**
	 * Set only on the store-licence build; onDestroy releases it when present.
	 */
	private LicenseChecker checker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		webView = (WebView) findViewById(R.id.webView);
		webView.setVisibility(View.INVISIBLE);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A page that failed stays in the error state.
				if (GameView.currentWebViewState == GameView.WEB_VIEW_STATE_LOADING) {
					GameView.currentWebViewState = GameView.WEB_VIEW_STATE_LOADED;
					view.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Sets the error state whatever the state was before; an onPageFinished that
				// follows then leaves it as error and the page stays hidden.
				GameView.currentWebViewState = GameView.WEB_VIEW_STATE_ERROR;
			}
		});
		// Must run before onStart, which reaches the client through getInstance and would find no
		// instance otherwise.
		Kiip.init(this, KIIP_APP_KEY, KIIP_APP_SECRET);

		if (MedievalConfig.BUILD_TYPE == MedievalConfig.BuilType.STORE_LICENSE) {
			String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
			// The policy's stored reply is keyed to the salt, this package and the device's
			// Android ID, so it does not carry over to another device.
			checker = new LicenseChecker(this, new ServerManagedPolicy(this,
					new AESObfuscator(MedievalConfig.SALT, getPackageName(), deviceId)),
					MedievalConfig.BASE64_PUBLIC_KEY);
			// Returns at once; the answer arrives later through the callback, which may not be on
			// the UI thread.
			checker.checkAccess(new MedievalLicenseCheckerCallback());
		} else {
			startGame();
		}
	}

	/**
	 * Goes on to the game: a GameView in the layout's game area.
	 */
	void startGame() {
		gameView = new GameView(this);
		((ViewGroup) findViewById(R.id.mainGameViewArea)).addView(gameView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A null callback is allowed: Kiip's startSession still keeps the session token from a
		// reply that succeeds.
		Kiip.getInstance().startSession(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Kiip.getInstance().endSession(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gameView != null) {
			// The game hears it is going to the background before the view pauses; onResume does
			// the reverse, resuming the view before the game hears of the foreground.
			gameView.applicationDidEnterBackground();
			gameView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (gameView != null) {
			gameView.onResume();
			gameView.applicationDidEnterForeground();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (gameView != null) {
			// GameViewTest expects this to save a running game so that it can be resumed.
			gameView.applicationWillTerminate();
		}
		if (checker != null) {
			checker.onDestroy();
		}
	}

	/**
	 * Posts to the UI thread because the licence callbacks can arrive off it, and skips the dialog
	 * when the activity is already finishing; the dialog cannot be cancelled, so its Exit button
	 * is the only way out, and that button finishes the activity.
	 */
	private void showLicenceDialog(final int titleId, final int bodyId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				new AlertDialog.Builder(AndroidMedievalActivity.this)
						.setTitle(titleId)
						.setMessage(bodyId)
						.setCancelable(false)
						.setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}
		});
	}

	private class MedievalLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow(int reason) {
			// The game view must be added on the UI thread; the isFinishing check keeps a late
			// reply from adding it to an activity that is closing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						startGame();
					}
				}
			});
		}

		@Override
		public void dontAllow(int reason) {
			showLicenceDialog(R.string.unlicensed_dialog_title, R.string.unlicensed_dialog_body);
		}

		@Override
		public void applicationError(int errorCode) {
			showLicenceDialog(R.string.error_license_checker_title, R.string.error_license_checker_body);
		}
	}
}
