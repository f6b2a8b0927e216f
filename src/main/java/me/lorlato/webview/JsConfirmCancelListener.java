/*
 * Cancels the pending JsResult of a confirm or before-unload dialog when that dialog is cancelled
 * instead of being answered with a button.
 */
package me.lorlato.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsConfirmCancelListener implements DialogInterface.OnCancelListener {

  final JsDialogChromeClient owner;
  final JsResult result;

  JsConfirmCancelListener(JsDialogChromeClient owner, JsResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    result.cancel();
  }
}
