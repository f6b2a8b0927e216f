package me.lorlato.signer;

import me.lorlato.auth.RequestSigner;
import me.lorlato.storage.Storage;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Signs requests with OAuth 1.0 (HMAC-SHA1), the app key as consumer key and the secret as
 * consumer secret.
 */
public final class HttpRequestSigner implements RequestSigner {
  private final CommonsHttpOAuthConsumer consumer;
  private Storage storage;

  public HttpRequestSigner(String apiKey, String sharedSecret) {
    consumer = new CommonsHttpOAuthConsumer(apiKey, sharedSecret);
  }

  public final void setStorage(Storage storage) {
    this.storage = storage;
  }

  @Override
  public final void sign(HttpRequestBase request) throws Exception {
    // With no token set, only the consumer key and secret enter the HMAC-SHA1 signature.
    consumer.sign(request);
  }
}
