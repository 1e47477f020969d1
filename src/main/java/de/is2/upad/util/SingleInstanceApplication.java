/*
 * quitOthers is static, so it needs no Spring context and the tests call it directly. init only
 * runs it, and it must run before this instance binds its ports, or the instance would ask itself
 * to quit.
 */
package de.is2.upad.util;

import de.is2.upad.http.LocalServer;
import de.is2.upad.insigncom.SocketListenerThread;
import de.is2.upad.logging.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Keeps one bridge running on this machine: a running instance is asked to quit through its
 * local server's /kill.
 */
@Component
@Scope("singleton")
public class SingleInstanceApplication {

	/**
	 * Sends /kill on each local server port and waits (10 s at most) until the instance there has
	 * let go of its port. Ports where nothing answers are passed over.
	 */
	public static void quitOthers() {
		for (int port : SocketListenerThread.ports) {
			try {
				// Each attempt goes to the local server address on that port, limited to 1 s to
				// connect and 5 s to read.
				HttpURLConnection conn = (HttpURLConnection) new URL("http",
						LocalServer.SERVER_ADDR.getHostAddress(), port, "/kill").openConnection();
				conn.setConnectTimeout(1000);
				conn.setReadTimeout(5000);
				// getResponseCode sends the request. The status is not checked, only that an
				// answer came.
				conn.getResponseCode();
				conn.disconnect();
			} catch (IOException e) {
				// A refused or timed-out attempt means no instance on that port, so there is
				// nothing to wait for.
				continue;
			}
			Log.jlog.info("Asked the instance on port " + port + " to quit");
			long end = System.currentTimeMillis() + 10000;
			// In each round, a successful connect means the old instance still listens, so the
			// loop sleeps 200 ms and tries again; a failed connect ends the wait. An instance that
			// closes after 3 s takes about 15 rounds.
			while (System.currentTimeMillis() < end) {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(LocalServer.SERVER_ADDR, port), 1000);
					Thread.sleep(200);
				} catch (IOException | InterruptedException e) {
					// An interruption also ends the wait, whether or not the port is free.
					break;
				}
			}
		}
	}

	/**
	 * Called before this instance opens its ports.
	 */
	public void init() {
		quitOthers();
	}
}
