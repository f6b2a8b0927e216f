package me.lorlato.http;

/**
 * Told of a request's start and end, beside the request's own listener.
 */
public interface RequestObserver {
  void requestStarted(Request request);

  void requestFailed(Request request);

  void requestSucceeded(Request request);
}
