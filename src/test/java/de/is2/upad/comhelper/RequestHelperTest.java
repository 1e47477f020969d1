/*
 * Tests RequestHelper.doHTTPJSONRequest from a Spring context built from beans.xml, using small
 * loopback servers on fixed ports 56600 to 56602. The first server records the Authorization
 * header and the body. The second answers every POST with a redirect to itself. The third is a raw
 * socket that reads the request and hangs up without answering. The last two must each see exactly
 * five attempts before the call throws an IOException whose message is Request Failed.
 */
package de.is2.upad.comhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import de.is2.upad.iface.UPadBridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Outgoing requests: proxy search, Basic header, own trust manager and five tries (job 14).
 */
public class RequestHelperTest {

	private static ClassPathXmlApplicationContext context;
	private static RequestHelper requestHelper;

	@BeforeClass
	public static void start() throws Exception {
		// Proxy handling is switched on, so the first test also runs the proxy search and checks
		// its cache file.
		System.setProperty("disableProxyHandling", "false");
		System.setProperty("upad.sslhandshake", "true");
		// forceMkdir creates the folder and any missing parents, so the proxy cache file asserted
		// later has a place to be written.
		FileUtils.forceMkdir(UPadBridge.UPAD_FOLDER);
		context = new ClassPathXmlApplicationContext("beans.xml");
		requestHelper = context.getBean(RequestHelper.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	@Test
	public void postsJsonDirectToLocalhost() throws Exception {
		String[] seen = new String[2];
		// The server binds only to loopback, and its handler fills seen, which is read after the
		// server has stopped.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 56600), 0);
		server.createContext("/", exchange -> {
			seen[0] = exchange.getRequestHeaders().getFirst("Authorization");
			seen[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			// The URL has no scheme, yet the call still reaches the server and returns its answer
			// unchanged.
			assertEquals("{\"error\":0}", requestHelper.doHTTPJSONRequest("{\"a\":1}", "localhost:56600/rest/x", "user", "pass"));
		} finally {
			server.stop(0);
		}
		// This is the header the Basic scheme builds for the user and password passed above.
		assertEquals("Basic dXNlcjpwYXNz", seen[0]);
		assertEquals("{\"a\":1}", seen[1]);
		// localhost needs no proxy, so the lookup for this URL gives null.
		assertNull(context.getBean(ProxyHandling.class).getProxyAdress("http://localhost:56600/rest/x"));
		assertTrue(new File(UPadBridge.UPAD_FOLDER, "insign-upadbridge-proxycache.properties").exists());
	}

	@Test
	public void redirectsUseTheFiveTries() throws Exception {
		AtomicInteger posts = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 56602), 0);
		server.createContext("/", exchange -> {
			posts.incrementAndGet();
			// Every answer redirects to the same URL, so redirects never end on their own, and the
			// count of five POSTs shows they are bounded by the same five tries.
			exchange.getResponseHeaders().add("Location", "http://localhost:56602/");
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		try {
			requestHelper.doHTTPJSONRequest("{}", "http://localhost:56602/", null, null);
			fail();
		} catch (IOException e) {
			assertEquals("Request Failed", e.getMessage());
		} finally {
			server.stop(0);
		}
		assertEquals(5, posts.get());
	}

	@Test
	public void triesFiveTimesThenFails() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		try (ServerSocket server = new ServerSocket(56601, 50, InetAddress.getLoopbackAddress())) {
			Thread hangUp = new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
						tries.incrementAndGet();
						// Reads up to 64 KiB of the request and closes the socket without a reply,
						// so every try fails.
						in.read(new byte[65536]);
					} catch (IOException e) {
						// accept throws once try-with-resources closes the ServerSocket, and that
						// ends the thread.
						return;
					}
				}
			});
			hangUp.start();
			try {
				requestHelper.doHTTPJSONRequest("{}", "http://localhost:56601/", null, null);
				fail();
			} catch (IOException e) {
				assertEquals("Request Failed", e.getMessage());
			}
		}
		// This is counted after the socket was closed, and five accepted connections match the
		// five tries.
		assertEquals(5, tries.get());
	}
}
