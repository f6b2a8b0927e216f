/*
 * A form POST that signs itself: the constructor builds an HttpRequestSigner from the API key,
 * shared secret and storage, and createRequest signs the POST built by PostRequest before
 * returning it.
 */
package me.lorlato.http;

import me.lorlato.auth.RequestSigner;
import me.lorlato.signer.HttpRequestSigner;
import me.lorlato.storage.Storage;

import org.apache.http.client.methods.HttpRequestBase;

public final class ApiRequest extends PostRequest {
  private final RequestSigner signer;

  public ApiRequest(String url, String apiKey, String sharedSecret, Storage storage) {
    super(url);
    
    HttpRequestSigner signer = new HttpRequestSigner(apiKey, sharedSecret);
    signer.setStorage(storage);
    this.signer = signer;
  }
  
  @Override
  protected final HttpRequestBase createRequest() {
    HttpRequestBase request = super.createRequest();
    try {
      signer.sign(request);
    } catch (Exception ex) {
      // Thrown inside Request.run, so it ends in fail and the failure callbacks.
      throw new RuntimeException("Unable to sign the request", ex);
    }
    return request;
  }
}
