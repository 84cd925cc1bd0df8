/*
 * Wraps one Apache DefaultHttpClient in a pooled, thread-safe connection manager and runs GET
 * requests and file downloads as DownloadRequest tasks on a shared pool of three low-priority
 * threads. The constructor sets timeouts, pool limits and the http and https schemes. It then adds
 * a request interceptor that asks for gzip and copies the headers map onto each request, and a
 * response interceptor that swaps gzip-encoded entities for a decompressing wrapper. get and
 * download build the URL with buildUrl and hand the request, the shared client and the shared
 * context to a new DownloadRequest. Results come back only through the caller's ResponseHandler.
 */
package com.pridelin.wallpaper.http;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class AsyncHttpClient {
    /**
     * These limits are read once, by the constructor and the static pool: 10 connections per
     * route, 10-second connect, socket and pool-wait timeouts, 5 retries and 3 worker threads.
     */
    private static int MAX_CONNECTIONS = 10;
    private static int TIMEOUT = 10 * 1000;
    private static int MAX_RETRIES = 5;
    private static int THREAD_COUNT = 3;

	// Thread pool
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            // Threads are named FinalHttp #1, #2 and so on in creation order, and they run one
            // step below normal priority so they yield to threads at normal priority.
            Thread thread = new Thread(r, "FinalHttp #" + threadNumber.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        }
    };
    /**
     * The pool is static, so every AsyncHttpClient instance shares these three threads, and a
     * fourth concurrent task waits in the pool's queue.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(THREAD_COUNT, THREAD_FACTORY);
    
    private final DefaultHttpClient httpClient;
    /**
     * The synchronized context wrapper lets the one context shared by all concurrent tasks be used
     * from several threads.
     */
    private final HttpContext httpContext;
    /**
     * The request interceptor reads this map only when a request runs, and the map is assigned at
     * the end of the constructor, before any request can start.
     */
    private final Map<String, String> headers;
    
    private String charset = "utf-8";

	public AsyncHttpClient() {
		 BasicHttpParams httpParams = new BasicHttpParams();
		 ConnManagerParams.setTimeout(httpParams, TIMEOUT);
        // The per-route limit and the total limit are both 10, so a single host can use the whole
        // pool.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(MAX_CONNECTIONS));
        ConnManagerParams.setMaxTotalConnections(httpParams, 10);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),443));
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        
        httpContext = new SyncBasicHttpContext(new BasicHttpContext());
        
        httpClient = new DefaultHttpClient(cm, httpParams);
        // This runs for every request on the worker thread. It adds Accept-Encoding gzip unless
        // the caller set that header, then appends each headers entry with addHeader, which adds a
        // header rather than replacing one.
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
          public void process(HttpRequest request, HttpContext context) {
            if (!request.containsHeader("Accept-Encoding")) {
              request.addHeader("Accept-Encoding", "gzip");
            }
            for (String header : headers.keySet()) {
              request.addHeader(header, headers.get(header));
            }
          }
        });
        
        
        // Every element of Content-Encoding is checked, so both "gzip" and "deflate, gzip" match.
        // The first match wraps the entity so readers get inflated bytes, and any other encoding
        // passes through unchanged.
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
          public void process(HttpResponse response, HttpContext context) {
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
              return;
            }
            final Header encoding = entity.getContentEncoding();
            if (encoding != null) {
              for (HeaderElement element : encoding.getElements()) {
                if (element.getName().equalsIgnoreCase("gzip")) {
                  response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                  return;
                }
              }
            }
          }
        });
        

        httpClient.setHttpRequestRetryHandler(new RetryHandler(MAX_RETRIES));
        
        headers = new HashMap<String, String>();
        
    }
	
	/**
	 * 异步get http
	 */
	public void get(String url, ResponseHandler<? extends Object> callback) {
		get(url, null, callback);
	}
	
	/**
	 * 带参数的异步get http
	 */
	public void get(String url, RequestParams params, ResponseHandler<? extends Object> callback) {
		// buildUrl appends the query string, and the null content type means no Content-Type
		// header is added.
		HttpUriRequest request = new HttpGet(buildUrl(url, params));
		sendRequest(httpClient, httpContext, request, null, callback);
	}
	
	/**
	 * 异步download
	 * 
	 * @param url 链接
	 * @param target 目标位置
	 * @param append 是否是追加
	 * @param callback 回调
	 */
	public DownloadRequest<File> download(String url, String target, boolean append,ResponseHandler<File> callback) {
        return download(url, null, target, append, callback);
    }

	/**
	 * 带参数的异步download
	 * 
	 * @param url 链接
	 * @param params 参数
	 * @param target 目标位置
	 * @param append 是否是追加
	 * @param callback 回调
	 */
    public DownloadRequest<File> download(String url, RequestParams params,String target, boolean append,
            ResponseHandler<File> callback) {
        HttpUriRequest request = new HttpGet(buildUrl(url, params));
        // The download variant returns the task so the caller can keep it, and target and append
        // travel as extra execute arguments after the request.
        DownloadRequest<File> downloadRequest = new DownloadRequest<File>(httpClient, httpContext,
                callback, charset);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            downloadRequest.executeOnExecutor(EXECUTOR, request, target, append);
        } else {
            downloadRequest.execute(EXECUTOR, request, target, append);
        }
        return downloadRequest;
    }
    
    protected <T> void sendRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest request, String contentType, ResponseHandler<T> callback) {
    	if (contentType != null) {
            request.addHeader("Content-Type", contentType);
        }
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	new DownloadRequest<T>(client, httpContext, callback, charset)
        		.executeOnExecutor(EXECUTOR, request);
		} else {
			new DownloadRequest<T>(client, httpContext, callback, charset).execute(EXECUTOR, request);
		}
        
    }
    
    public static String buildUrl(String url, RequestParams params) {
		return params == null ? url : (url + "?" + params.getParamString());
	}
    
    /**
     * The response interceptor installs this wrapper. Everything except content and length
     * delegates to the wrapped entity, so Content-Encoding still reads as gzip.
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {
      public GzipDecompressingEntity(final HttpEntity entity) {
        super(entity);
      }

      @Override
      public InputStream getContent() throws IOException {
        // the wrapped entity's getContent() decides about repeatability
        return new GZIPInputStream(wrappedEntity.getContent());
      }

      @Override
      public long getContentLength() {
        // length of ungzipped content is not known
        return -1;
      }
    }


}
