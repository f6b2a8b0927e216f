/*
 * Cancels a JavaScript prompt's pending JsPromptResult when its dialog is cancelled rather than
 * answered, so the page's prompt call returns null.
 */
package me.lorlato.webview;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class JsPromptCancelListener implements DialogInterface.OnCancelListener {

  final JsDialogChromeClient owner;
  final JsPromptResult result;

  JsPromptCancelListener(JsDialogChromeClient owner, JsPromptResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    result.cancel();
  }
}
