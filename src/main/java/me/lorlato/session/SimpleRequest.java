package me.lorlato.session;

import java.util.HashMap;
import java.util.Map;

import me.lorlato.http.Request;
import me.lorlato.http.Request.RequestListener;
import me.lorlato.http.RequestManager;

/**
 * Sends a GET, signed and cached by RequestManager, and reports the body or null to a
 * listener, together with the caller's userInfo.
 */
public class SimpleRequest implements RequestListener {
  /**
   * 
   * @param url for request
   * @param userInfo user data
   * @param listener callback when the request finishes
   */
  public final void request(String url, Map<String, Object> userInfo, RequestResultListener listener) {
    // A null or empty URL reports null at once, on the calling thread, with no request.
    if (url == null || url.length() <= 0) {
      listener.onResult(null, userInfo);
      return;
    }
    
    Map<String, Object> info = new HashMap<String, Object>();
    if(userInfo != null) {
      info.put("userInfo", userInfo);
    }
    info.put("listener", listener);

    Request req = new Request(url);
    req.setListener(this);
    req.setExtras(info);
    req.setResponseCache(RequestManager.getInstance());
    // The URL is signed by the shared RequestManager before sending.
    req.setSignedUrl(RequestManager.getInstance().signUrl(url));
    req.execute();
  }

  @Override
  public final void onStart(Request req) {
    // nothing is done here
  }

  @Override
  public final void onFailure(Request req) {
    RequestResultListener listener =
      (RequestResultListener) req.getExtras().get("listener");
    Map<String, Object> userInfo =
      (Map<String, Object>) req.getExtras().get("userInfo");

    if (listener != null) {
      // A failure is reported as a null body, the same as an empty URL.
      listener.onResult(null, userInfo);
    }
  }

  @Override
  public final void onSuccess(Request req) {
    RequestResultListener listener =
      (RequestResultListener) req.getExtras().get("listener");
    Map<String, Object> userInfo = 
      (Map<String, Object>) req.getExtras().get("userInfo");

    if (listener != null) {
      listener.onResult(req.getResponseText(), userInfo);
    }
  }

  public interface RequestResultListener {
    public void onResult(String string, Map<String, Object> userInfo);
  }
}
