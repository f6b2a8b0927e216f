/*
 * Cancels every load whose SSL certificate fails validation. It also loads each url the page
 * navigates to into the same view itself and reports the navigation as handled.
 */
package me.lorlato.webview;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RewardWebViewClient extends WebViewClient {

  @Override
  public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Never load a page whose certificate failed validation
    handler.cancel();
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, String url) {
    view.loadUrl(url);
    return true;
  }
}
