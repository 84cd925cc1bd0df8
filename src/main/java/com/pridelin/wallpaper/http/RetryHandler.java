package com.pridelin.wallpaper.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Decides whether HttpClient retries a failed request, sleeping one second before each retry.
 */
public class RetryHandler implements HttpRequestRetryHandler {


  /** Default sleep time in milliseconds. */
  private static final int DEFAULT_SLEEP_TIME_MILLIS = 1000;

  /** The maximum number of retries. */
  private final int maxRetries;

  /** Sets of exceptions to retry on and not to retry on. */
  private static HashSet<Class<?>> recoverableExceptions = new HashSet<Class<?>>();
  /**
   * These sets match the exact exception class only. A subclass, such as a subclass of
   * SocketException, falls through to the sent check.
   */
  private static HashSet<Class<?>> fatalExceptions = new HashSet<Class<?>>();

  static {
      recoverableExceptions.add(NoHttpResponseException.class);
      recoverableExceptions.add(UnknownHostException.class);
      recoverableExceptions.add(SocketException.class);

      // Exceptions not to retry from
      fatalExceptions.add(InterruptedIOException.class);
      fatalExceptions.add(SSLHandshakeException.class);
      
  }

  /**
   * Create a new RetryHandler
   * @param maxRetries maximum number of retries before failing
   */
  public RetryHandler(int maxRetries) {
      this.maxRetries = maxRetries;
  }

  /**
   * Called when an exception occurs so we can determine whether to retry
   * or not
   * @param exception the exception that occurred on attempt
   * @param retryCount retry count
   * @param context of the request
   * @return true to try again, false otherwise
   */
  @Override
  public boolean retryRequest(IOException exception, int retryCount, HttpContext context) {
      // This starts true, so an exception in neither set is retried even after the request was
      // sent.
      boolean retry = true;

      // 用于表明请求是否已经发出
      Boolean requestSent = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
      boolean sent = (requestSent != null && requestSent.booleanValue());

      // The checks run in this order. With maxRetries 3, failures 1 to 3 retry and failure 4
      // stops.
      if (retryCount > maxRetries) {
          // 超过最大重试次数，就放弃
          retry = false;
      } else if (fatalExceptions.contains(exception.getClass())) {
          // 这种错误，无法重试的
          retry = false;
      } else if (recoverableExceptions.contains(exception.getClass())) {
          // 瞬间的错误，比如网络断了，或者服务器断了，等待连接回复，重试
          retry = true;
      } else if (!sent) {
          // 这个请求没有发出去就有异常，可以重试
          retry = true;
      }

      if (retry) {
          // 在重试这种情况下，如果是post请求的话是不行的，因为post如果成功的话，重试的话，会创建两个相同的任务
          HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
          // This runs after the set checks, so POST or an unknown request is never retried, even
          // for a recoverable exception.
          if (currentReq == null || "POST".equals(currentReq.getMethod())) {
              retry = false;
          }
      }

      // This blocks the calling thread for 1000 ms.
      if (retry) {
          // 暂停一会儿，有时候连接断了，或者服务器断了，睡一会儿重试有可能就好了
          SystemClock.sleep(DEFAULT_SLEEP_TIME_MILLIS);
      } else {
          // 不重试时打印异常信息
          exception.printStackTrace();
      }

      return retry;
  }
}
