/*
 * Starts the bridge once with a whitelist that admits http and https origins on localhost, then
 * checks its local server. The checks cover CORS answers on port 56431, the parsing of an
 * insignpad pairing URI into StatusKeeper, and an extra HTTPS server on port 56231 that uses the
 * certificate in localhost.jks. The whitelist property is set before startBridge so that the
 * shared bridge is started with it.
 */
package de.is2.upad.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.is2.upad.BridgeHarness;
import de.is2.upad.util.StatusKeeper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local server: CORS with an Origin whitelist, the pairing parameter, HTTPS (jobs 12, 13).
 */
public class LocalServerTest extends BridgeHarness {

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("whitelistPattern", "(https?://)(localhost.*)");
		startBridge();
	}

	@Test
	public void corsWithWhitelist() throws Exception {
		// In this preflight OPTIONS request, the whitelisted origin is echoed back and the
		// requested headers are allowed exactly as asked.
		HttpURLConnection preflight = (HttpURLConnection) new URL("http://127.0.0.1:56431/getstatus").openConnection();
		preflight.setRequestMethod("OPTIONS");
		preflight.setRequestProperty("Origin", "http://localhost:8080");
		preflight.setRequestProperty("Access-Control-Request-Headers", "content-type");
		assertEquals(200, preflight.getResponseCode());
		assertEquals("http://localhost:8080", preflight.getHeaderField("Access-Control-Allow-Origin"));
		assertEquals("GET, PUT,POST, OPTIONS", preflight.getHeaderField("Access-Control-Allow-Methods"));
		// 1728000 seconds is 20 days, the time the preflight answer may be cached.
		assertEquals("1728000", preflight.getHeaderField("Access-Control-Max-Age"));
		assertEquals("content-type", preflight.getHeaderField("Access-Control-Allow-Headers"));

		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:56431/getstatus").openConnection();
		// A plain GET from an https origin also gets its origin echoed, and its body is a PNG.
		get.setRequestProperty("Origin", "https://localhost:3000");
		assertEquals("https://localhost:3000", get.getHeaderField("Access-Control-Allow-Origin"));
		assertTrue(isPng(get.getInputStream().readAllBytes()));

		assertNull("an origin off the whitelist gets no answer", call("http://127.0.0.1:56431/getstatus", null, "http://example.org"));
	}

	@Test
	public void pairingParameter() throws Exception {
		HttpHandler handler = context.getBean(HttpHandler.class);
		assertTrue(handler.decodeURI("insignpad://4711/%23https%3A%2F%2Fsign.localhost%2Fapp"));
		StatusKeeper status = context.getBean(StatusKeeper.class);
		assertEquals("4711", status.getUpadCode().getCode());
		// The stored URL gains a trailing slash that the URI did not have.
		assertEquals("https://sign.localhost/app/", status.getUpadCode().getInsignURL());
	}

	@Test(expected = IllegalArgumentException.class)
	public void pairingParameterWithoutHash() throws Exception {
		// A URI with only a code and no # part is rejected.
		context.getBean(HttpHandler.class).parseUPadCode("insignpad://4711");
	}

	@Test
	public void httpsWithTheConfiguredKeystore() throws Exception {
		ServerBase serverBase = context.getBean(ServerBase.class);
		// The HTTPS server is created and started here, not by startBridge.
		serverBase.createServer(true, context.getBean(HttpHandler.class));
		serverBase.startLocalSSLServer();
		assertEquals(56231, serverBase.getLocalSSLServer().getServicePort());

		// The client trusts only the certificate in localhost.jks, so the handshake succeeds only
		// if the server presents that certificate, and the last assertion also compares it
		// directly.
		KeyStore keystore = KeyStore.getInstance("jks");
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("localhost.jks")) {
			keystore.load(in, "localhost".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keystore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection conn = (HttpsURLConnection) new URL("https://localhost:56231/getstatus").openConnection();
		conn.setSSLSocketFactory(ssl.getSocketFactory());
		assertTrue(isPng(conn.getInputStream().readAllBytes()));
		assertEquals(keystore.getCertificate("localhost"), conn.getServerCertificates()[0]);
	}
}
