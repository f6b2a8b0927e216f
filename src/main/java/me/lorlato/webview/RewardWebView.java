/*
 * Builds a WebView for reward content with JavaScript turned on, and with database, geolocation,
 * application cache and DOM storage turned on only on platform levels that have them. Scrollbars
 * are drawn over the content. SSL errors and link loading go to RewardWebViewClient, and
 * JavaScript dialogs go to JsDialogChromeClient. Callers may switch the view to a software layer
 * afterwards.
 */
package me.lorlato.webview;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class RewardWebView extends WebView {

  public RewardWebView(Context context) {
    super(context, null);

    WebSettings settings = getSettings();

    // Enable JavaScript
    settings.setJavaScriptEnabled(true);

    // Enable database and geolocation if we are SDK version 5 or greater:
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      DatabaseSettingsHelper.enableDatabase(settings, true);
      DatabaseSettingsHelper.enableGeolocation(settings, true);
    }

    // Enable Web Storage (HTML5):
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
      StorageSettingsHelper.enableAppCache(settings, true);
      StorageSettingsHelper.enableDomStorage(settings, true);
    }

    // Scrollbars overlay the content
    setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    // Set clients
    setWebViewClient(new RewardWebViewClient());
    setWebChromeClient(new JsDialogChromeClient());
  }
  
  /**
   * Switches rendering to a software layer; below Honeycomb layer types do not exist, so the call
   * is skipped there.
   */
  public final void useSoftwareLayer() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      LayerTypeHelper.setLayerType(this,View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  /**
   * These helpers keep the level-specific WebSettings and View calls in their own nested classes,
   * which are called only from inside the SDK checks above.
   */
  private static class StorageSettingsHelper {
    static void enableAppCache(WebSettings settings, boolean enable) {
      settings.setAppCacheEnabled(enable);
    }

    static void enableDomStorage(WebSettings settings, boolean enable) {
      settings.setDomStorageEnabled(enable);
    }
  }

  private static class DatabaseSettingsHelper {
    static void enableDatabase(WebSettings settings, boolean enable) {
      settings.setDatabaseEnabled(enable);
    }

    static void enableGeolocation(WebSettings settings, boolean enable) {
      settings.setGeolocationEnabled(enable);
    }
  }
  
  private static class LayerTypeHelper {
    static void setLayerType(RewardWebView webView, int layerType, Paint paint) {
      webView.setLayerType(layerType, paint);
    }
  }
}
