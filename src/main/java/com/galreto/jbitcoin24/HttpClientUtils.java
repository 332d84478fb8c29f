/*
 * Sets up one shared pooled connection manager whose https scheme uses a TLS context built from
 * the platform's default trust store. It then hands out HTTP clients that all draw connections
 * from that pool. validateResponse turns any status outside 200–299 into a RuntimeException
 * carrying the status line and body text.
 */
package com.galreto.jbitcoin24;

import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * HttpClient utilities.
 * 
 */
public class HttpClientUtils {

  /**
   * A single static pool shared by every client that getDefaultHttpClient returns, so connections
   * are reused across Bitcoin24Implementation calls.
   */
  private static final PoolingClientConnectionManager POOLING_CLIENT_CONNECTION_MANAGER = new PoolingClientConnectionManager();

  /**
   * A compile-time true constant, so the setup block below always runs.
   */
  private static final boolean LIVE_DANGEROUSLY = true;

  static {

    try {

      if (LIVE_DANGEROUSLY) {
        // platform default trust managers, so server certificates are still verified
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] tm = trustManagerFactory.getTrustManagers();

        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the platform pick its default source.
        sslContext.init(null, tm, null);

        SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext);

        SchemeRegistry schemeRegistry = POOLING_CLIENT_CONNECTION_MANAGER.getSchemeRegistry();
        // Registers https on port 443 in the pool's own registry, so every client built on this
        // pool uses this socket factory.
        Scheme scheme = new Scheme("https", 443, sslSocketFactory);
        schemeRegistry.register(scheme);
      }
    }
    catch (Exception e) {
      // A failure here happens during class initialization, so the first use of HttpClientUtils
      // fails with ExceptionInInitializerError.
      throw new RuntimeException(e);
    }
  }

  /**
   * Get default HttpClient.
   * 
   * @return default HttpClient
   */
  public static DefaultHttpClient getDefaultHttpClient() {
    // Builds a new client object on each call, but all of them share the single pool above.
    return new DefaultHttpClient(POOLING_CLIENT_CONNECTION_MANAGER);
  }

  /**
   * Validate response.
   * 
   * @param httpResponse
   *          HttpResponse to validate
   * @throws RuntimeException
   *           when response is invalid
   */
  public static void validateResponse(HttpResponse httpResponse) {

    StatusLine statusLine = httpResponse.getStatusLine();
    int statusCode = statusLine.getStatusCode();

    // Accepts the full 2xx range, so 204 passes while 302 and 404 both throw.
    if (statusCode < 200 || statusCode > 299) {

      HttpEntity httpEntity = httpResponse.getEntity();
      String content = null;
      try {
        // The body goes only into the exception message; content stays null if opening it raises
        // an IOException.
        content = ConversionUtils.toString(httpEntity.getContent());
      }
      catch (IOException e) {
        // ignore
      }

      throw new RuntimeException("statusCode < 200 || statusCode > 299 (statusLine = " + statusLine + ", content = " + content + ")");
    }
  }

}
