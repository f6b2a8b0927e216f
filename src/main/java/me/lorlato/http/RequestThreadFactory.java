/*
 * Names pool threads "AsyncHttpRequest #n", numbering from 1 with an atomic counter so concurrent
 * creation never repeats a number.
 */
package me.lorlato.http;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class RequestThreadFactory implements ThreadFactory {
  private final AtomicInteger threadCount = new AtomicInteger(1);

  public final Thread newThread(Runnable runnable) {
    return new Thread(runnable, "AsyncHttpRequest #" + threadCount.getAndIncrement());
  }
}
