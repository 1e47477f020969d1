/*
 * One notification, as it comes in server answers and goes out in notify calls. Gson maps its
 * fields by name, and notificationid holds a NotificationId constant name such as
 * SMARTPHONE_READY, which is how the tests read it.
 */
package de.is2.sign.service.rest.json;

/**
 * One notification; its payload (for example the signature metadata) is a JSON string.
 */
public class JSONClientNotification {

	private String clienttype;
	private String notificationid;
	private String notification;
	/**
	 * A primitive, so it reads false when the JSON leaves the key out.
	 */
	private boolean ready;

	public String getClienttype() {
		return clienttype;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public String getNotificationid() {
		return notificationid;
	}

	public void setNotificationid(String notificationid) {
		this.notificationid = notificationid;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(String notification) {
		this.notification = notification;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
}
