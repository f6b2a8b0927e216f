package me.lorlato.http;

import android.util.Base64;

import java.util.UUID;

import me.lorlato.cache.FileCache;

import oauth.signpost.basic.DefaultOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Signs plain URLs with the app's key and secret, and keeps replies in a FileCache: a URL's
 * headers, with its status code in X-AsyncHttpRequest-Response-Status-Code, and its body.
 */
public final class RequestManager {
  /**
   * Kept as an ordinary header so the status is stored with the others. getCachedHeaders returns
   * it among them.
   */
  static final String STATUS_HEADER = "X-AsyncHttpRequest-Response-Status-Code";
  private static RequestManager instance;

  public synchronized static RequestManager getInstance() {
    return instance;
  }

  public synchronized static void setInstance(RequestManager instance) {
    RequestManager.instance = instance;
  }

  private final FileCache cache;
  private final DefaultOAuthConsumer consumer;

  public RequestManager(FileCache cache, String apiKey, String sharedSecret) {
    this.cache = cache;
    this.consumer = new DefaultOAuthConsumer(apiKey, sharedSecret);
  }

  /**
   * Adds the OAuth signature to the URL's query; an unsigned URL is returned when signing fails.
   */
  public final synchronized String signUrl(String url) {
    try {
      return consumer.sign(url);
    } catch (Exception e) {
      return url;
    }
  }

  /**
   * Looks at the headers alone: Request's loadFromCache reads the body and falls back to the
   * network when it is missing.
   */
  public final boolean hasCachedResponse(Request request) {
    return cache.readString(key(request.getUrl(), "headers")) != null;
  }

  /**
   * Keeps replies that succeeded (status 2xx) with a body.
   */
  public final void storeResponse(Request request) {
    // Only replies with a 2xx status and a body are cached. For example, 204 passes the status
    // test, since 204/100 is 2, but without a body it is still skipped.
    if (request.statusCode / 100 != 2 || request.responseBody == null) {
      return;
    }
    JSONArray headers = new JSONArray();
    for (Header header : request.getResponseHeaders()) {
      // Any status header from the server is dropped, so the cache holds exactly one.
      if (!STATUS_HEADER.equals(header.getName())) {
        headers.put(new JSONArray().put(header.getName()).put(header.getValue()));
      }
    }
    headers.put(new JSONArray().put(STATUS_HEADER).put(String.valueOf(request.statusCode)));
    // The body is written before the headers. hasCachedResponse checks only the headers, so an
    // entry counts as cached only after both writes.
    cache.saveString(key(request.getUrl(), "body"), Base64.encodeToString(request.responseBody, Base64.NO_WRAP));
    cache.saveString(key(request.getUrl(), "headers"), headers.toString());
  }

  public final HeaderGroup getCachedHeaders(String url) {
    String text = cache.readString(key(url, "headers"));
    if (text == null) {
      return null;
    }
    HeaderGroup group = new HeaderGroup();
    try {
      JSONArray headers = new JSONArray(text);
      for (int i = 0; i < headers.length(); i++) {
        JSONArray header = headers.getJSONArray(i);
        group.addHeader(new BasicHeader(header.getString(0), header.getString(1)));
      }
    } catch (JSONException e) {
      return null;
    }
    return group;
  }

  public final String getCachedString(String url) {
    byte[] body = getCachedBody(url);
    // Decoded with the platform's default charset.
    return body != null ? new String(body) : null;
  }

  public final byte[] getCachedBody(String url) {
    String text = cache.readString(key(url, "body"));
    return text != null ? Base64.decode(text, Base64.NO_WRAP) : null;
  }

  private static String key(String url, String part) {
    // A name-based UUID of the URL gives one fixed-length name per URL, with its .body and
    // .headers files side by side.
    return UUID.nameUUIDFromBytes(url.getBytes()).toString() + "." + part;
  }
}
