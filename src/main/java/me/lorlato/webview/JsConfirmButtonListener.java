/*
 * Settles a JavaScript confirm's pending JsResult from the clicked dialog button: the positive
 * button confirms, the negative one cancels, and any other button value leaves it unsettled.
 */
package me.lorlato.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;

final class JsConfirmButtonListener implements DialogInterface.OnClickListener {

  final JsDialogChromeClient owner;
  final JsResult result;

  JsConfirmButtonListener(JsDialogChromeClient owner, JsResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    if (AlertDialog.BUTTON_POSITIVE == which) {
      result.confirm();
    } else if (AlertDialog.BUTTON_NEGATIVE == which) {
      result.cancel();
    }
  }
}
