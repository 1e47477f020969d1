/*
 * Runs a small HTTP or HTTPS server on the loopback address and hands every request to one
 * HttpHandler. start() binds a plain or TLS server socket to the first free port from a candidate
 * list, then starts a listener thread running RequestListener. That listener loops on accept()
 * while isRun() holds, wraps each socket in an HttpCore server connection and starts a daemon
 * thread that serves it through WorkerThread. stop() interrupts the listener, interrupts the
 * workers, then closes the socket, which is what unblocks a pending accept(). start() may only be
 * called while servicedSocket is null.
 */
package de.is2.upad.http;

import de.is2.upad.insigncom.SocketListenerThread;
import de.is2.upad.logging.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpConnectionFactory;
import org.apache.http.HttpServerConnection;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.impl.DefaultBHttpServerConnectionFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

public class LocalServer {

	/**
	 * Binding to the loopback address means only clients on the same machine can connect.
	 */
	public final static InetAddress SERVER_ADDR = InetAddress.getLoopbackAddress();
	private final HttpProcessor httpProcessor;
	private final HttpHandler httpHandler;
	private final SSLContext sslcontext;
	/**
	 * Non-null exactly between a successful start() and stop(); volatile because stop() and the
	 * listener thread read it from different threads.
	 */
	protected volatile ServerSocket servicedSocket;
	protected volatile Thread listenerThread;
	/**
	 * Counts every socket accepted over the server's lifetime; it is never reset, not even by
	 * stop().
	 */
	private final AtomicInteger acceptedConnections = new AtomicInteger(0);
	private RequestListener target;

	public LocalServer(final HttpProcessor proc, final HttpHandler hand, final RequestConfig params,
			final SSLContext context) {
		super();
		// A null processor falls back to newProcessor(), so callers can pass null for the standard
		// response interceptors.
		this.httpProcessor = proc != null ? proc : newProcessor();
		this.httpHandler = hand;
		this.sslcontext = context;
	}

	protected HttpProcessor newProcessor() {

		// Each response gets a Date header, a Server header, Content-Length or Transfer-Encoding
		// from ResponseContent, and a Connection header from ResponseConnControl.
		HttpProcessor httpproc = HttpProcessorBuilder.create()
				// Use standard server-side protocol interceptors
				.add(new ResponseDate()).add(new ResponseServer("HTTP/1.1")).add(new ResponseContent())
				.add(new ResponseConnControl())
				.build();
		return httpproc;
	}

	protected RequestConfig newDefaultParams() {
		// Connect, socket and connection-request timeouts are all 60 seconds, with the
		// stale-connection check turned off.
		RequestConfig params = RequestConfig.custom().
		setConnectTimeout(60000).setSocketTimeout(60000)
				.setConnectionRequestTimeout(60000)
				.setStaleConnectionCheckEnabled(false).build();
		return params;
	}

	protected ConnectionReuseStrategy newConnectionReuseStrategy() {
		return new DefaultConnectionReuseStrategy();
	}

	public int getAcceptedConnectionCount() {
		return this.acceptedConnections.get();
	}

	public void start() throws IOException {
		// Guards against a second start() while running; after stop() has nulled the field,
		// start() works again.
		if (this.servicedSocket != null) {
			throw new IllegalStateException(this.toString() + " already running");
		}
		ServerSocket ssock;
		if (this.sslcontext != null) {
			SSLServerSocketFactory sf = this.sslcontext.getServerSocketFactory();
			ssock = sf.createServerSocket();
			// A TLS server draws on the sslports list, and a plain server on the ports list.
			bindAddress(ssock, SocketListenerThread.sslports);
		} else {
			ssock = new ServerSocket();
			bindAddress(ssock, SocketListenerThread.ports);
		}
		this.servicedSocket = ssock;
		// Kept in a field so that stop() can call cleanup() on the same listener that owns the
		// worker set.
		this.target = new RequestListener();
		this.listenerThread = new Thread(this.target);
		// A non-daemon listener keeps the JVM alive for as long as the server is listening.
		this.listenerThread.setDaemon(false);
		this.listenerThread.setName("listenerThread");
		this.listenerThread.start();
	}

	/**
	 * Tries the ports in array order and keeps the first bind that succeeds. For {a, b}, if a is
	 * taken, the failure is swallowed and b is tried. An empty array, or one where every bind
	 * fails, ends in "no free port found".
	 */
	public void bindAddress(ServerSocket ssock, final int[] ports) throws IOException {
		/* find free port for server */
		for (int port : ports) {
			try {
				ssock.bind(new InetSocketAddress(SERVER_ADDR, port));
				return;
			} catch (IOException ex) {
				// port in use, try the next one
			}
		}
		throw new IOException("no free port found");
	}

	public boolean isRun() {
		// True only on the listener thread itself. Thread.interrupted() also clears the flag, so
		// the interrupt sent by stop() is consumed by the very check that ends the loop.
		return servicedSocket != null && listenerThread == Thread.currentThread() && !Thread.interrupted();
	}

	/**
	 * The interrupt alone does not wake a thread blocked in ServerSocket.accept(); closing the
	 * socket afterwards makes accept() throw, and run() then returns. With no socket, the method
	 * returns early after interrupting.
	 */
	public void stop() throws Exception {
		if (listenerThread != null) {
			listenerThread.interrupt();
		}
		if (target != null) {
			target.cleanup();
		}

		if (servicedSocket == null) {
			return;
		}
		try {
			servicedSocket.close();
		} catch (IOException iox) {
			Log.jlog.error("error stopping " + this, iox);
		} finally {
			// Cleared even if close() fails, so the server always reads as stopped afterwards and
			// can be started again.
			this.servicedSocket = null;
		}
	}

	public void awaitTermination(long timeMs) throws InterruptedException {
		if (listenerThread != null) {
			// Waits at most timeMs for the listener to finish; as with Thread.join, 0 waits
			// without limit.
			listenerThread.join(timeMs);
		}
	}

	@Override
	public String toString() {
		// Reads the volatile field once into a local, since stop() may null it between the check
		// and the use.
		ServerSocket ssock = this.servicedSocket;
		final StringBuffer sb = new StringBuffer(80);
		sb.append("LocalServer/");
		if (ssock == null) {
			sb.append("stopped");
		} else {
			sb.append(ssock.getLocalSocketAddress());
		}
		return sb.toString();
	}

	public int getServicePort() {
		ServerSocket ssock = this.servicedSocket;
		if (ssock == null) {
			throw new IllegalStateException("not running");
		}
		return ssock.getLocalPort();
	}

	public String getServiceHostName() {
		ServerSocket ssock = this.servicedSocket;
		if (ssock == null) {
			throw new IllegalStateException("not running");
		}
		// The cast holds because bindAddress always binds to an InetSocketAddress.
		InetSocketAddress sockAddress = (InetSocketAddress) ssock.getLocalSocketAddress();
		return sockAddress.getHostName();
	}

	public SocketAddress getServiceAddress() {
		ServerSocket ssock = this.servicedSocket;
		if (ssock == null) {
			throw new IllegalStateException("not running");
		}
		return ssock.getLocalSocketAddress();
	}

	public class RequestListener implements Runnable {

		/**
		 * Synchronized because accept() adds threads on the listener thread while cleanup() may
		 * run from stop() on another thread.
		 */
		private Set<Thread> workerThreads = Collections.synchronizedSet(new HashSet<Thread>());
		private final HttpConnectionFactory<DefaultBHttpServerConnection> connFactory;

		public RequestListener() {
			super();
			this.connFactory = DefaultBHttpServerConnectionFactory.INSTANCE;
		}

		@Override
		public void run() {
			try {
				while (isRun()) {
					try {
						accept();
					} catch (Exception e) {
						ServerSocket ssock = servicedSocket;
						// After stop() the socket is closed, so the expected accept() failure is
						// not logged as an error; any other failure is logged. Both cases end the
						// loop.
						if (ssock != null && !ssock.isClosed()) {
							Log.jlog.error("accept() Connection failed !", e);
						}
						return;
					}
				}
			} finally {
				// Runs on every exit path, so no worker is left uninterrupted when the listener
				// ends.
				cleanup();
			}
		}

		protected void accept() throws IOException {
			Log.jlog.debug("accept()");
			final Socket socket = LocalServer.this.servicedSocket.accept();
			LocalServer.this.acceptedConnections.incrementAndGet();
			final HttpServerConnection conn = this.connFactory.createConnection(socket);
			// A 15-second read timeout: a client that stays idle that long makes handleRequest
			// throw, which ends its worker.
			conn.setSocketTimeout(15000);
			UriHttpRequestHandlerMapper registry = new UriHttpRequestHandlerMapper();
			// The "*" pattern routes every request URI to the single httpHandler; the registry and
			// HttpService are built anew for each connection.
			registry.register("*", httpHandler);
			HttpService httpService = new HttpService(httpProcessor, new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory(), registry);
			Thread t = new Thread(new WorkerThread(httpService, conn));
			// Dead threads are pruned first, so the number in the name is the live count. With two
			// live workers, the new one is "WorkerThread 3", and names can repeat over time.
			this.workerThreads.removeIf(worker -> !worker.isAlive());
			this.workerThreads.add(t);
			t.setName("WorkerThread " + this.workerThreads.size());
			// Daemon workers do not keep the JVM alive on their own.
			t.setDaemon(true);
			t.start();
		}

		protected void cleanup() {
			// Copies the set to an array so it can be iterated without holding the set's lock.
			// Each worker sees the interrupt at its next check between requests.
			Thread[] threads = this.workerThreads.toArray(new Thread[0]);
			for (Thread thread : threads) {
				if (thread != null) {
					thread.interrupt();
				}
			}
			this.workerThreads = Collections.synchronizedSet(new HashSet<Thread>());

		}
	}
}
