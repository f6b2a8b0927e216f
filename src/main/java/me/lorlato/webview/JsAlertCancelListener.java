/*
 * Settles a JavaScript alert's pending JsResult as cancelled when its dialog is dismissed without
 * the Ok button, such as by the back key.
 */
package me.lorlato.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsAlertCancelListener implements DialogInterface.OnCancelListener {

  final JsDialogChromeClient owner;
  final JsResult result;

  JsAlertCancelListener(JsDialogChromeClient owner, JsResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    result.cancel();
  }
}
