/*
 * Builds a form-encoded POST: addParam appends name/value pairs in call order, duplicates
 * included, and createRequest puts them in a UrlEncodedFormEntity on an HttpPost to getUrl(). With
 * no pairs the POST has no body.
 */
package me.lorlato.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class PostRequest extends Request {
  List<NameValuePair> params;

  public PostRequest(String url) {
    super(url);
    params = new ArrayList<NameValuePair>();
  }

  /**
   * Returns this so calls can be chained.
   */
  public final PostRequest addParam(String key, String value) {
    params.add(new BasicNameValuePair(key, value));
    return this;
  }

  @Override
  protected HttpRequestBase createRequest() {
    // Unlike the base GET, this uses getUrl() and ignores signedUrl.
    HttpPost post = new HttpPost(getUrl());
    if (params != null && params.size() != 0) {
      try {
        post.setEntity(new UrlEncodedFormEntity(params));
      } catch (UnsupportedEncodingException ex) {
      }
    }
    return post;
  }
}
