/*
 * Runs one HTTP request on a shared pool of four background threads and reports start, success or
 * failure through a Handler bound to the thread that first initialized the class. execute moves a
 * request from PENDING to RUNNING and submits it. run either restores the response from the
 * RequestManager cache or builds it with createRequest, which subclasses override, and fetches it
 * with one lazily built HttpClient that all requests share. The body goes to memory or, with a
 * download path set, to a file. RequestHandler turns the posted outcomes into dispatch calls that
 * mark the request FINISHED and notify the listener and the weakly held observer.
 */
package me.lorlato.http;

import android.os.Handler;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class Request implements Runnable {
  /**
   * Holds up to 128 waiting requests; once all four threads are busy and the queue is full, submit
   * throws RejectedExecutionException, which execute turns into a failure.
   */
  private final static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
  private final static ThreadFactory threadFactory = new RequestThreadFactory();
  private final static ThreadPoolExecutor executor;
  private static AbstractHttpClient httpClient;
  private static final Handler handler;
  static {
    // Core and maximum sizes are both 4, so the pool never grows past four threads; the 10-second
    // keep-alive only affects core threads if allowCoreThreadTimeOut is enabled below.
    executor = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS, workQueue, threadFactory);
    // If the method can't be found or invoked, the exception is ignored and idle core threads stay
    // alive.
    try {
      // If available
      ThreadPoolExecutor.class.getMethod("allowCoreThreadTimeOut", boolean.class).invoke(executor, true);
    } catch (Exception e) {
    }
    // Handler's no-argument constructor binds to the current thread's Looper, so every callback
    // runs on whichever thread first initializes Request; that thread needs a Looper or the
    // constructor throws.
    handler = new RequestHandler();
  }

  public enum RequestState {
    PENDING,
    RUNNING,
    FINISHED
  };
  /**
   * Written by execute on the caller's thread and set to FINISHED on the handler's thread;
   * volatile makes each write visible across both.
   */
  private volatile RequestState state = RequestState.PENDING;
  public interface RequestListener {
    public void onStart(Request request);
    public void onSuccess(Request request);
    public void onFailure(Request request);
  }
  /**
   * Weak so the observer can be garbage-collected while the request is in flight; callbacks then
   * reach only the listener.
   */
  private WeakReference<RequestObserver> callbackRef;
  private Future<?> future;
  protected final String url;
  protected String signedUrl;
  protected final List<Header> headers;
  protected HttpRequestBase request;
  protected RequestManager responseCache;
  /**
   * True only when loadFromCache restored a complete response; then no network call is made and
   * nothing is stored again.
   */
  protected boolean fromCache;
  /**
   * Null until a response is received or restored, so getResponseHeaders and getResponseHeader
   * need a finished fetch.
   */
  HeaderGroup responseHeaders;
  int statusCode;
  protected byte[] responseBody;
  protected Throwable error;
  protected Map<String, Object> extras;
  protected RequestListener listener;
  /**
   * When set, the entity is streamed to this file and responseBody stays null.
   */
  String downloadPath;

  public Request(String url) {
    // Spaces become '+', so "a b" gives "a+b"; this form is also the cache key.
    this.url = url.replace(' ', '+');
    this.headers = new LinkedList<Header>();
  }

  /**
   * Allows one execution per object: a second call throws whether the first is still running or
   * already finished.
   */
  public final Request execute() {
    switch (state) {
      case PENDING:
        // Default case
        break;
      case FINISHED:
        throw new IllegalStateException("Cannot execute task:" + " the task has already been executed " +
            "(a task can be executed only once)"
        );
      case RUNNING:
        throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
    }
    state = RequestState.RUNNING;
    try {
      future = executor.submit(this);
    } catch (RejectedExecutionException ex) {
      // future is still null here, so fail posts the rejection like any other failure; state stays
      // RUNNING until dispatchFailure sets FINISHED.
      fail(ex);
    }
    return this;
  }

  /**
   * Records the cancellation as the error before cancelling the future, because fail ignores
   * errors once isCancelled is true; after that, postSuccess and later fail calls from run are
   * suppressed. Returns false if execute never submitted or the task already finished or was
   * cancelled.
   */
  public boolean cancel(boolean mayInterruptIfRunning) {
    boolean result = false;
    if (future != null && !future.isCancelled() && !future.isDone()) {
      Throwable t = new Throwable("The request was cancelled");
      fail(t);
      result = future.cancel(mayInterruptIfRunning);
    }
    return result;
  }

  /**
   * signedUrl, when set, replaces url only for the fetch.
   */
  protected HttpRequestBase createRequest() {
    return new HttpGet(signedUrl != null ? signedUrl : url);
  }

  public void run() {
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    try {
      // Posted before any work, so onStart reaches the handler ahead of success or failure.
      handler.obtainMessage(RequestHandler.WHAT_START, this).sendToTarget();
      
      // A cache load that fails leaves fromCache false and falls through to the network.
      if (responseCache != null && responseCache.hasCachedResponse(this)) {
        fromCache = loadFromCache();
      }
      if (!fromCache) {
        request = createRequest();
        
        // Added after createRequest, so these headers go on any subclass's request; in ApiRequest
        // that is after signing.
        for (Header header : headers) {
          request.addHeader(header);
        }

        Throwable error = null;
        try {
          // The shared client's interceptors add Accept-Encoding: gzip and unwrap gzip replies
          // before the body is read.
          HttpResponse response = getHttpClient().execute(request);
          responseHeaders = new HeaderGroup();
          for (Header header : response.getAllHeaders()) {
            responseHeaders.addHeader(header);
          }
          // Any status code counts as a response: a 404 or 500 still ends in postSuccess with
          // statusCode set.
          statusCode = response.getStatusLine().getStatusCode();
          if (downloadPath != null) {
            FileOutputStream stream = null;
            InputStream inputStream = null;

            try {
              // For a gzip reply this is the decompressing stream, so the file receives the plain
              // content.
              inputStream = response.getEntity().getContent();
              stream = new FileOutputStream(new File(downloadPath));
              copyStream(inputStream, stream);
            } catch (FileNotFoundException ex) {
              // Only a destination that can't be opened gets this message; other I/O errors while
              // copying reach the IOException handler below.
              error = new Throwable("Invalid download destination path: " + downloadPath, ex);
            } finally {
              // Closing the content releases the connection to the pool.
              if (inputStream != null) {
                inputStream.close();
              }
              if (stream != null) {
                stream.close();
              }
            }
          } else {
            // Reads the whole, already ungzipped entity into memory and closes its stream.
            responseBody = EntityUtils.toByteArray(response.getEntity());
          }
        } catch (IllegalStateException ex) {
          error = new Throwable("Unable to execute request (bad url?)", ex);
        } catch (IOException ex) {
          // NoHttpResponseException covers a server closing the connection without replying;
          // InterruptedIOException includes socket and connect timeouts, which use the 10-second
          // limits set in getHttpClient.
          if (ex instanceof NoHttpResponseException) {
            error = new Throwable("The request was dropped", ex);
          } else if (ex instanceof InterruptedIOException) {
            error = new Throwable("The request timed out", ex);
          } else {
            error = ex;
          }
        }
        if (error != null) {
          // Rethrowing sends the error to the outer catch, skipping the cache store and
          // postSuccess.
          throw error;
        }
      }
      // Stores only fresh network responses, whatever their status code.
      if (responseCache != null && !fromCache) {
        responseCache.storeResponse(this);
      }
      postSuccess();
    } catch (Throwable e) {
      fail(e);
    }
  }

  /**
   * Succeeds only if headers, the cached string and the body are all non-null and the headers hold
   * a parseable STATUS_HEADER, from which statusCode is parsed. A status value of "abc" returns
   * false before responseHeaders or responseBody is set.
   */
  private boolean loadFromCache() {
    boolean success = false;
    HeaderGroup headers = responseCache.getCachedHeaders(url);
    String statusCodeString = responseCache.getCachedString(url);
    if (headers != null && statusCodeString != null) {
      byte[] body = responseCache.getCachedBody(url);
      if (body != null && headers.containsHeader(RequestManager.STATUS_HEADER)) {
        try {
          statusCode = Integer.parseInt(headers.getFirstHeader(RequestManager.STATUS_HEADER).getValue());
        } catch (NumberFormatException e) {
          return success;
        }
        responseHeaders = headers;
        responseBody = body;
        success = true;
      }
    }
    return success;
  }

  /**
   * Keeps only the first error and ignores calls once the future is cancelled, so a later error
   * from run never replaces an earlier one.
   */
  protected final void fail(Throwable error) {
    // The task can finish before execute has stored its future.
    if (this.error == null && (future == null || !future.isCancelled())) {
      this.error = error;
      handler.obtainMessage(RequestHandler.WHAT_FAIL, this).sendToTarget();
    }
  }
  
  /**
   * Posts nothing if an error was already recorded, for example by cancel while the fetch ran, or
   * if the future was cancelled.
   */
  protected void postSuccess() {
    if (error == null && (future == null || !future.isCancelled())) {
      handler.obtainMessage(RequestHandler.WHAT_SUCCESS, this).sendToTarget();
    }
  }
  
  /**
   * The dispatch methods run on the handler's thread from RequestHandler; each notifies the
   * listener first, then the observer if it hasn't been collected.
   */
  protected final void dispatchStart() {
    if (listener != null) {
      listener.onStart(this);
    }
    RequestObserver callback = getCallback();
    if (callback != null) {
      callback.requestStarted(this);
    }
  }
  
  protected final void dispatchFailure() {
    // FINISHED is set here rather than in run, so execute keeps throwing "already running" until
    // the outcome has been delivered.
    state = RequestState.FINISHED;
    if (listener != null) {
      listener.onFailure(this);
    }
    RequestObserver callback = getCallback();
    if (callback != null) {
      callback.requestFailed(this);
    }
  }
  
  protected final void dispatchSuccess() {
    state = RequestState.FINISHED;
    if (listener != null) {
      listener.onSuccess(this);
    }
    RequestObserver callback = getCallback();
    if (callback != null) {
      callback.requestSucceeded(this);
    }
  }

  public final Request setListener(RequestListener listener) {
    this.listener = listener;
    return this;
  }

  public final Request setExtras(Map<String, Object> extras) {
    this.extras = extras;
    return this;
  }
  
  private RequestObserver getCallback() {
    return (callbackRef != null) ? callbackRef.get() : null;
  }
  
  /**
   * Held weakly, so the caller must keep its own strong reference to the observer for callbacks to
   * arrive.
   */
  final void setCallback(RequestObserver callback) {
    callbackRef = new WeakReference<RequestObserver>(callback);
  }

  public final void setResponseCache(RequestManager cache) {
    this.responseCache = cache;
  }

  /**
   * The URL fetched in place of getUrl(), which stays the cache's key.
   */
  public final void setSignedUrl(String signedUrl) {
    this.signedUrl = signedUrl;
  }

  public final String getUrl() {
    return url;
  }

  public final Header[] getResponseHeaders() {
    return responseHeaders.getAllHeaders();
  }

  public final Header getResponseHeader(String name) {
    return responseHeaders.getFirstHeader(name);
  }

  public final int getStatusCode() {
    return statusCode;
  }

  /**
   * Decodes with the platform default charset; null when nothing was read into memory, as with
   * downloads.
   */
  public final String getResponseText() {
    return responseBody != null ? new String(responseBody) : null;
  }
  
  public final byte[] getResponseBody() {
    return responseBody;
  }

  public final Map<String, Object> getExtras() {
    return extras;
  }

  public final Throwable getError() {
    return error;
  }

  public final void setDownloadPath(String downloadPath) {
    this.downloadPath = downloadPath;
  }
  
  public final String getDownloadPath() {
    return downloadPath;
  }
  
  /**
   * Builds the shared client if needed and changes its params, so the agent applies to every later
   * request.
   */
  public final static void setUserAgent(String userAgent) {
    HttpProtocolParams.setUserAgent(getHttpClient().getParams(), userAgent);
  }
  
  /**
   * Synchronized lazy init: the first caller builds one client with a thread-safe connection
   * manager shared by all pool threads.
   */
  private static synchronized HttpClient getHttpClient() {
    if (httpClient == null) {
      HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
      HttpProtocolParams.setUseExpectContinue(params, true);
      // Read and connect timeouts are 10000 ms each, with an 8 KB socket buffer.
      HttpConnectionParams.setSoTimeout(params, 10000);
      HttpConnectionParams.setConnectionTimeout(params, 10000);
      HttpConnectionParams.setSocketBufferSize(params, 8192);
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

      ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
      AbstractHttpClient client = new DefaultHttpClient(manager, params);
      
      SSLSocketFactory factory = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
      X509HostnameVerifier verifier = factory.getHostnameVerifier();
      // Skips wrapping when the verifier is already a WildcardHostnameVerifier, so repeated setup
      // doesn't nest wrappers.
      if (!(verifier instanceof WildcardHostnameVerifier)) {
        factory.setHostnameVerifier(
          new WildcardHostnameVerifier(verifier)
        );
      }
      client.addRequestInterceptor(new RequestInterceptor());
      client.addResponseInterceptor(new ResponseInterceptor());
      
      httpClient = client;
    }
    
    return httpClient;
  }
  
  /**
   * Copies in 4 KB chunks until read returns -1 and returns the byte count; neither stream is
   * closed here.
   */
  private static long copyStream(InputStream fromStream, OutputStream toStream) throws IOException {
    byte[] bytes = new byte[4096];
    long total = 0;
    while (true) {
      int read = fromStream.read(bytes);
      if (-1 == read) {
        break;
      }
      toStream.write(bytes, 0, read);
      total += read;
    }
    return total;
  }
  
  /**
   * Each getContent call returns a new GZIPInputStream over the wrapped entity's content.
   */
  private final static class GzipResponseEntity extends HttpEntityWrapper {
    public GzipResponseEntity(HttpEntity entity) {
      super(entity);
    }
    @Override
    public InputStream getContent() throws IOException {
      return new GZIPInputStream(wrappedEntity.getContent());
    }
    public long getContentLength() {
      // length of ungzipped content is not known
      return -1;
    }
  }
  
  /**
   * Asks for gzip unless the request says otherwise.
   */
  private final static class RequestInterceptor implements HttpRequestInterceptor {
    public void process(HttpRequest request, HttpContext context) {
      if (!request.containsHeader("Accept-Encoding")) {
        request.addHeader("Accept-Encoding", "gzip");
      }
    }
  }

  /**
   * Unwraps a gzip reply as it is read.
   */
  private final static class ResponseInterceptor implements HttpResponseInterceptor {
    public void process(HttpResponse response, HttpContext context) {
      HttpEntity entity = response.getEntity();
      Header encoding = entity != null ? entity.getContentEncoding() : null;
      if (encoding != null) {
        for (HeaderElement element : encoding.getElements()) {
          // Matches the name case-insensitively and wraps on the first gzip element; any other
          // encoding leaves the entity unchanged.
          if (element.getName().equalsIgnoreCase("gzip")) {
            response.setEntity(new GzipResponseEntity(entity));
            return;
          }
        }
      }
    }
  }

  private final static class WildcardHostnameVerifier extends AbstractVerifier {
    private final X509HostnameVerifier delegate;
    public WildcardHostnameVerifier(X509HostnameVerifier delegate) {
      this.delegate = delegate;
    }
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
      try {
        delegate.verify(host, cns, subjectAlts);
      } catch (SSLException ex) {
        boolean matched = false;
        for (String cn : cns) {
          if (cn.startsWith("*.")) {
            try {
              delegate.verify(host, new String[] {cn.substring(2)}, subjectAlts);
              matched = true;
            } catch (Exception e) {}
          }
        }
        if (!matched) {
          throw ex;
        }
      }
    }
  }
}
