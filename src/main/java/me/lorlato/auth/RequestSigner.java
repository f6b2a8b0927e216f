package me.lorlato.auth;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Signs an API request before it is sent.
 */
public interface RequestSigner {
  /**
   * The request is changed in place, so sign it only once its URL and body are final.
   */
  void sign(HttpRequestBase request) throws Exception;
}
