package de.is2.upad.insigncom;

import de.is2.sign.service.rest.json.JSONStoreSignature;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotificationSenderSimpleMode extends NotificationSender {

	/**
	 * All three maps are static and shared across instances. Every access locks on stored.
	 */
	private static HashMap<String, JSONStoreSignature> stored = new HashMap<String, JSONStoreSignature>();
	private static HashMap<String, String> state = new HashMap<String, String>();
	private static HashMap<String, Long> timeout = new HashMap<String, Long>();

	public static String currentid = "dummy";

	/**
	 * clear notifies without browser reply
	 */
	public void cleanNotifications() {
		// Every 10 seconds, each flow whose deadline has passed is marked "timeout" and its stored
		// signature is dropped.
		final Thread thread = new Thread("clean-standalone-notifications") {
			@Override
			public void run() {
				while (!interrupted()) {
					try {
						// alle 10 Sekunden
						Thread.sleep(10000);
						synchronized (stored) {
							final Iterator<Map.Entry<String, Long>> iterator = timeout
									.entrySet().iterator();
							while (iterator.hasNext()) {
								final Map.Entry<String, Long> entry = iterator
										.next();
								if (entry.getValue() < System
										.currentTimeMillis()) {
									state.put(entry.getKey(), "timeout");
									stored.remove(entry.getKey());
									// Removing through the iterator keeps the iteration valid
									// while entries are removed.
									iterator.remove();
								}
							}
						}
					} catch (final InterruptedException e) {
					}
				}
			}
		};
		thread.setDaemon(true);// does not keep the JVM alive
		thread.start();

		// The current flow is cancelled at once, separately from the cleanup thread.
		synchronized (stored) {
			state.put(currentid, "cancel");
			stored.remove(currentid);
		}
	}

	@Override
	public void cancelNotification() throws IOException, URISyntaxException {
		synchronized (stored) {
			state.put(currentid, "cancel");
			stored.remove(currentid);
		}
	}

	@Override
	public void sendSignatureData(JSONStoreSignature info) {
		synchronized (stored) {
			stored.put(currentid, info);
			state.put(currentid, "done");
			// The deadline is the current time plus 600000 ms (10 minutes). After that, cleanup
			// marks the flow "timeout".
			timeout.put(currentid, System.currentTimeMillis() + 600000L);// 10
																			// min
		}
	}

	/**
	 * update state
	 * 
	 * @param currentid
	 *            flow id
	 * @param value
	 *            new state for flow id
	 */
	public static void setState(String currentid, String value) {
		synchronized (stored) {
			state.put(currentid, value);
			// Each state update renews the 10-minute deadline.
			timeout.put(currentid, System.currentTimeMillis() + 600000L);// 10
																			// min
		}
	}

	/**
	 * read state
	 * 
	 * @param currentid
	 *            flow id
	 * @return state
	 */
	public static String getState(String currentid) {
		synchronized (stored) {
			return state.get(currentid);
		}
	}

	/**
	 * get stored signature of the current flow id
	 * 
	 * @param flowId
	 *            flow id (not used, the current flow id is read)
	 * @return stored signature
	 */
	public static JSONStoreSignature getStored(String flowId) {
		synchronized (stored) {
			return stored.get(currentid);
		}
	}

	/**
	 * update all states in one step
	 * 
	 * @param value
	 *            new state for all flow ids
	 */
	public static void setAllState(String value) {
		synchronized (stored) {
			final Iterator<Map.Entry<String, String>> iterator = state.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				final Map.Entry<String, String> entry = iterator.next();
				// Only ids already present are changed. Deadlines are left as they were.
				entry.setValue(value);
			}
		}
	}
}
