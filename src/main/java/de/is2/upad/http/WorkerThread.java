/*
 * Serves one accepted HTTP connection. HttpService reads a request, dispatches it and writes the
 * response, over and over on the same connection, until the thread is interrupted or an exception
 * ends the loop. The connection is then shut down.
 */
package de.is2.upad.http;

import de.is2.upad.logging.Log;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class WorkerThread extends Thread {

	private final HttpService httpservice;
	private final HttpServerConnection conn;

	public WorkerThread(final HttpService httpservice, final HttpServerConnection conn) {
		super();
		this.httpservice = httpservice;
		this.conn = conn;
		this.setName("WorkerThread");

	}

	@Override
	public void run() {
		Log.jlog.debug("New connection thread");
		// One context per connection, shared by all keep-alive requests on it.
		HttpContext context = new BasicHttpContext(null);
		try {
			// The interrupt flag is checked only between requests; handleRequest blocks until a
			// request arrives, the socket times out or the peer closes.
			while (!Thread.interrupted()) {
				this.httpservice.handleRequest(this.conn, context);
			}
		} catch (ConnectionClosedException ex) {
			Log.jlog.debug("Client closed connection");
		} catch (IOException ex) {
			Log.jlog.debug("I/O error on connection: ", ex);
		} catch (HttpException ex) {
			Log.jlog.error("Unrecoverable HTTP protocol violation: ", ex);
		} finally {
			try {
				// Runs on every exit path, including unchecked exceptions, so the socket never
				// outlives the worker.
				this.conn.shutdown();
			} catch (IOException ex) {
				Log.jlog.error("IOException: ", ex);
			}
		}
	}

}
