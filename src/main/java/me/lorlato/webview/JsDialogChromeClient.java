/*
 * Shows a page's JavaScript alert, confirm, before-unload and prompt requests as native dialogs
 * titled with the page's host. Each kind has one dialog, created on first use and then reused.
 * Each call therefore rebinds the title, message, buttons and cancel listener to the new JsResult.
 * The small listener classes settle that result, and the prompt listener reads the shared input
 * field through this client. Returning true tells the WebView that the request is handled here.
 */
package me.lorlato.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;

public final class JsDialogChromeClient extends WebChromeClient {

  private AlertDialog alertDialog;
  private AlertDialog confirmDialog;
  private AlertDialog promptDialog;

  /**
   * Text field of the prompt dialog, read by JsPromptButtonListener on Ok; it is null until the
   * first prompt.
   */
  EditText input;

  @Override
  public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    final DialogInterface.OnClickListener buttonListener = new JsAlertOkListener(this, result);
    final DialogInterface.OnCancelListener cancelListener = new JsAlertCancelListener(this, result);
    if (alertDialog == null) {
      alertDialog = new AlertDialog.Builder(view.getContext()).create();
    }
    
    alertDialog.setTitle(extractHost(url));
    alertDialog.setMessage(message);
    // Rebinding the button on every call sends the click to the current result, not to the one
    // pending when the dialog was built.
    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", buttonListener);
    alertDialog.setOnCancelListener(cancelListener);
    alertDialog.show();
    return true;
  }

  @Override
  public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
    // A before-unload request reuses the confirm dialog, so Ok confirms its result and Cancel
    // cancels it.
    return onJsConfirm(view, url, message, result);
  }

  @Override
  public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    final DialogInterface.OnClickListener buttonListener = new JsConfirmButtonListener(this, result);
    final DialogInterface.OnCancelListener cancelListener = new JsConfirmCancelListener(this, result);
    if (confirmDialog == null) {
      confirmDialog = new AlertDialog.Builder(view.getContext()).create();
    }
    
    confirmDialog.setTitle(extractHost(url));
    confirmDialog.setMessage(message);
    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", buttonListener);
    // Both buttons share one listener, which tells them apart by the button value it receives.
    confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", buttonListener);
    confirmDialog.setOnCancelListener(cancelListener);
    confirmDialog.show();
    return true;
  }

  @Override
  public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
      JsPromptResult result) {
    final DialogInterface.OnClickListener buttonListener = new JsPromptButtonListener(this, result);
    final DialogInterface.OnCancelListener cancelListener = new JsPromptCancelListener(this, result);
    if (promptDialog == null) {
      // The text field is made only once; each prompt sets it to its own default value.
      input = new EditText(view.getContext());
      promptDialog = new AlertDialog.Builder(view.getContext()).setView(input).create();
    }
    // Set on every prompt so that text typed for an earlier prompt does not carry over into this
    // one.
    input.setText(defaultValue);
    
    promptDialog.setTitle(extractHost(url));
    promptDialog.setMessage(message);
    promptDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", buttonListener);
    promptDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", buttonListener);
    promptDialog.setOnCancelListener(cancelListener);
    promptDialog.show();
    return true;
  }

  /**
   * Returns the url's host, or null when the url is malformed, in which case the dialog gets a
   * null title.
   */
  private static String extractHost(String url) {
    String host = null;
    try {
      host = new URL(url).getHost();
    } catch (MalformedURLException e) {
      // host is null
    }
    return host;
  }
}
