/*
 * Spring singleton that owns up to two LocalServer instances, one plain and one TLS, both serving
 * the same HttpHandler. createServer() must run before startLocalServer() or
 * startLocalSSLServer(), because those use the servers it creates. Each server is built once and
 * kept until tearDown() stops it and drops it; after that, createServer() builds fresh ones. The
 * TLS server gets its key from a JKS store found on the class path.
 */
package de.is2.upad.http;

import de.is2.upad.logging.Log;

import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ServerBase {

	protected HttpProcessor httpProcessor;
	protected BasicHttpContext httpContext;
	protected HttpRequestExecutor httpExecutor;
	
	/**
	 * Class-path resource name of the JKS key store, injected from the upad.keystore property.
	 */
	@Value("${upad.keystore}")
	private String keystorePath;
	
	private LocalServer localServer;
	private LocalServer localSSLServer;



	public void createServer(boolean useSSL, HttpHandler httpHandler) throws KeyManagementException, NoSuchAlgorithmException, NoSuchProviderException {

		// initialize processors
		if (httpProcessor == null) {
			httpProcessor = HttpProcessorBuilder.create().add(new ResponseContent()).add(new ResponseConnControl())
					.build();
		}

		httpContext = new BasicHttpContext(null);

		if (httpExecutor == null) {
			httpExecutor = new HttpRequestExecutor();
		}

		// Built only when absent, so a later call with a different handler keeps the first server
		// and its handler.
		if (localServer == null) {
			localServer = new LocalServer(null, httpHandler, null, null);
		}

		// The TLS server exists only after a call with useSSL true; startLocalSSLServer() depends
		// on that.
		if (useSSL && localSSLServer == null) {
			SSLContext sslContext = getSSLContext();
			localSSLServer = new LocalServer(null, httpHandler, null, sslContext);
		}

	}

	
	public void startLocalServer() throws IOException {

		localServer.start();

		Log.jlog.debug("localServer started. Running on Port: " + localServer.getServicePort());
	}
	
	
	public void tearDown() throws Exception {

		// Stops and drops the plain server first, then the TLS one. An exception from the first
		// stop() propagates before the second server is touched.
		if (localServer != null) {
			localServer.stop();
			localServer = null;
		}

		if (localSSLServer != null) {
			localSSLServer.stop();
			localSSLServer = null;
		}
	}

	

	public void startLocalSSLServer() throws IOException {
		localSSLServer.start();

		Log.jlog.debug("localSSLServer started. Running on Port: " + localSSLServer.getServicePort());
	}



	/**
	 * Create SSLContext for ssl connections.
	 */
	private SSLContext getSSLContext() throws NoSuchAlgorithmException, NoSuchProviderException, KeyManagementException {
		// Uses the SunJSSE provider. Null trust managers and a null random source make
		// SSLContext.init use its defaults.
		SSLContext sslcontext = SSLContext.getInstance("TLS", "SunJSSE");
		sslcontext.init(initKeyManager(), null, null);
		return sslcontext;
	}

	/**
	 * Returns null when the resource is missing or loading fails. SSLContext.init then falls back
	 * to the default key managers, as the log message says.
	 */
	private KeyManager[] initKeyManager() {

		try {

			// Resolves keystorePath against the class path, not the file system.
			ClassLoader cl = ServerBase.class.getClassLoader();
			URL url = cl.getResource(keystorePath);
			if (url == null) {
				Log.jlog.error("Keystore not found");
				return null;
			}

			KeyStore keystore = KeyStore.getInstance("jks");
			keystore.load(url.openStream(), "localhost".toCharArray());

			KeyManagerFactory kmfactory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmfactory.init(keystore, "localhost".toCharArray());

			return kmfactory.getKeyManagers();

		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException
				| NoSuchProviderException | IOException e) {
			Log.jlog.error("Could not initialize KeyManager! Using Default.", e);
		}

		return null;
	}



	public LocalServer getLocalServer() {
		return localServer;
	}

	public LocalServer getLocalSSLServer() {
		return localSSLServer;
	}
	
	
	
}
