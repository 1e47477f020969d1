/*
 * Inherits error and message, and the notification carries the event itself. transaktionsnummer
 * has no setter, so only Gson fills it.
 */
package de.is2.sign.service.rest.json;

/**
 * Answer of rest/signprocess/registerclient: the next notification of the pairing's session.
 */
public class JSONWaitForNotificationResponse extends JSONBasicResult {

	private String sessionid;
	private String transaktionsnummer;
	private JSONClientNotification notification;

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getTransaktionsnummer() {
		return transaktionsnummer;
	}

	public JSONClientNotification getNotification() {
		return notification;
	}

	public void setNotification(JSONClientNotification notification) {
		this.notification = notification;
	}
}
