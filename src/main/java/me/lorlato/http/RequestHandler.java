/*
 * Turns the messages Request posts into calls on the handler's thread: START, FAIL and SUCCESS map
 * to dispatchStart, dispatchFailure and dispatchSuccess, and any other code is ignored.
 */
package me.lorlato.http;

import android.os.Handler;
import android.os.Message;

final class RequestHandler extends Handler {
  final static int WHAT_START = 1;
  final static int WHAT_FAIL = 2;
  final static int WHAT_SUCCESS = 3;

  public final void handleMessage(Message message) {
    Request request = (Request) message.obj;

    switch (message.what) {
      case WHAT_START:
        request.dispatchStart();
        break;
      case WHAT_FAIL:
        request.dispatchFailure();
        break;
      case WHAT_SUCCESS:
        request.dispatchSuccess();
        break;
    }
  }
}
