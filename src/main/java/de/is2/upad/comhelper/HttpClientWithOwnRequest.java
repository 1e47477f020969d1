/*
 * Supplies one Apache HttpClient, built on the first call and then kept in a field for later
 * calls. Each client gets a response interceptor that logs every Set-Cookie header. When the
 * upad.sslhandshake property is true, the client is rebuilt with an SSL context whose trust
 * manager logs each call and hands it to the platform's default X509 trust manager. If that setup
 * throws, the plain client built first stays in use.
 */
package de.is2.upad.comhelper;

import de.is2.upad.logging.Log;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class HttpClientWithOwnRequest {

    /**
     * Decides whether the first call builds the client with the custom SSL context.
     */
    @Value("${upad.sslhandshake}")
    private boolean ignoreSSLhandshake;

    /**
     * Null until the first call to getCloseableHttpClient; later calls return it unchanged, so the
     * flag is read only once.
     */
    private CloseableHttpClient httpclient;

    /**
     * Creates and/or returns {@link HttpClientWithOwnRequest#httpclient}
     *
     * @return the shared http client
     */
    public CloseableHttpClient getCloseableHttpClient() {
        if (httpclient == null) {
            SSLConnectionSocketFactory sslsf = null;
            // Added with addInterceptorFirst, so it runs ahead of any other response interceptors.
            HttpResponseInterceptor responseinterceptor = (response, context) -> {
                Header[] headers = response.getHeaders("Set-Cookie");
                for (Header h : headers) {
                    Log.jlog.info("received cookies : " + h.getValue());
                }
            };

            // Built before the flag is checked, so it is the fallback when the SSL setup below
            // fails.
            httpclient = HttpClientBuilder.create().addInterceptorFirst(responseinterceptor).build();

            Log.jlog.debug("ignoreSSLhandshake: " + ignoreSSLhandshake);

            if (ignoreSSLhandshake) {
                try {

                    // Certificate checks still go through this default manager, so the custom
                    // manager only adds logging around them.
                    final X509TrustManager defaultTrustManager = getDefaultTrustManager();
                    SSLContext sslContext = SSLContext.getInstance("SSL");
                    sslContext.init(null, new TrustManager[]{new X509TrustManager() {

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            Log.jlog.error("getAcceptedIssuers =============");
                            return defaultTrustManager.getAcceptedIssuers();
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            Log.jlog.error("checkClientTrusted =============");
                            defaultTrustManager.checkClientTrusted(certs, authType);
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                            Log.jlog.error("checkServerTrusted =============");
                            defaultTrustManager.checkServerTrusted(certs, authType);
                        }
                    }}, new SecureRandom());

                    sslsf = new SSLConnectionSocketFactory(sslContext);

                    // Replaces the first client and keeps the same cookie interceptor.
                    httpclient = HttpClientBuilder.create().addInterceptorFirst(responseinterceptor).setSSLSocketFactory(sslsf).build();

                } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                    // After this error the plain client built earlier is returned.
                    Log.jlog.error("SSLSocketFactory Handshake Exeception : " + e.getMessage());
                }
            }
        }
        return httpclient;
    }

    /**
     * Initialising the factory with a null KeyStore makes it use the JVM's default trust store.
     * The first X509TrustManager it offers is returned, and if it offers none,
     * NoSuchAlgorithmException is raised.
     */
    private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new NoSuchAlgorithmException("No X509TrustManager available");
    }
}
