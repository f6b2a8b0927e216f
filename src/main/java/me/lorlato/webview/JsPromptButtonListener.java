/*
 * Settles a JavaScript prompt from the clicked dialog button: the positive button confirms with
 * the text now in the owner's input field, the negative one cancels, and other button values do
 * nothing.
 */
package me.lorlato.webview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class JsPromptButtonListener implements DialogInterface.OnClickListener {

  final JsDialogChromeClient owner;
  final JsPromptResult result;

  JsPromptButtonListener(JsDialogChromeClient owner, JsPromptResult result) {
    this.owner = owner;
    this.result = result;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    if (AlertDialog.BUTTON_POSITIVE == which) {
      result.confirm(owner.input.getText().toString());
    } else if (AlertDialog.BUTTON_NEGATIVE == which) {

      result.cancel();
    }
  }
}
