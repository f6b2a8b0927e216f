/*
 * Confirms a JavaScript alert's pending JsResult when the Ok button of its dialog is clicked, so
 * the page's script can continue.
 */
package me.lorlato.webview;

import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsAlertOkListener implements DialogInterface.OnClickListener {

  final JsDialogChromeClient owner;
  final JsResult result;

  JsAlertOkListener(JsDialogChromeClient owner, JsResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    result.confirm();
  }
}
