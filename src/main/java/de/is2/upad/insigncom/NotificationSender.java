package de.is2.upad.insigncom;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONStoreSignature;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.comhelper.HttpClientWithOwnRequest;
import de.is2.upad.comhelper.JsonHelper;
import de.is2.upad.comhelper.RequestHelper;
import de.is2.upad.logging.Log;
import de.is2.upad.util.StatusKeeper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class NotificationSender implements INotificationSender {

	@Autowired
	private JsonHelper json;

	@Autowired
	private StatusKeeper status;

	@Autowired
	private HttpClientWithOwnRequest clientWithOwnRequest;

	@Autowired
	private RequestHelper requestHelper;

	private final static String TAG = "NotificationSender: ";

	private ConcurrentHashMap<Long, double[]> pointcollector = new ConcurrentHashMap<Long, double[]>();

	/**
	 * @param time
	 *            current timestamp
	 * @param oldX
	 *            x before the pen moved
	 * @param oldY
	 *            y before the pen moved
	 * @param newX
	 *            current x
	 * @param newY
	 *            current y
	 */
	public void addToPoinatcollector(long time, float oldX, float oldY,
			float newX, float newY) {
		// The timestamp is the key, so a second point with the same time replaces the first. The
		// time is also stored as the fifth element, as a double, which holds it exactly.
		pointcollector.put(time, new double[] { oldX, oldY, newX, newY, time });
	}

	/**
	 * Reset collected data to send after interruption TODO only if called after
	 * completed data transfer!!
	 */
	public void resetPointcollector() {
		pointcollector = new ConcurrentHashMap<Long, double[]>();
	}

	/**
	 * Sends "UNTERSCHRIFT_ABBRUCH" to insign to report that the user cancelled
	 * the process.
	 */
	public void cancelNotification() throws IOException, URISyntaxException {
		// Without a pairing session id there is nothing to notify, so the cancel returns quietly
		// and the last notification stays unchanged.
		if ((status == null) || (status.getPairingResult() == null)
				|| (status.getPairingResult().getSessionid() == null)) {
			return;
		}

		// This is set before the request, so it holds even if sending fails.
		status.setLastNotification(NotificationId.UNTERSCHRIFT_ABBRUCH);
		// TODO notificationIds as enum?
		final JSONClientNotification notification = new JSONClientNotification();
		notification.setClienttype("pc");
		notification.setNotificationid(NotificationId.UNTERSCHRIFT_ABBRUCH
				.name());
		notification.setNotification("Prozess wurde vom Benutzer abgebrochen.");
		notification.setReady(false);

		final JSONObject jsonObj = new JSONObject();
		// If building the JSON fails, the error is only logged and the partly filled object is
		// still sent.
		try {
			jsonObj.put("sessionid", status.getPairingResult().getSessionid());
			jsonObj.put("clienttype", "upad");
			jsonObj.put("notification", new JSONObject(json
					.object2String(notification)));
		} catch (final JSONException e) {
			Log.jlog.error(TAG + " JSONException: " + e.getMessage());
		}

		String result;
		try {
			result = requestHelper.doHTTPJSONRequest(jsonObj, status
					.getPairingResult().getInsignURL()
					+ "rest/signprocess/sendnotify");
			final JSONBasicResult fromJson = json.String2Obj(result,
					JSONBasicResult.class);
			// Only an error code above zero counts as a failure. It is logged and never thrown to
			// the caller.
			if (fromJson.getError() > 0) {
				Log.jlog.error(TAG + "ResponseError: " + fromJson.getMessage());
			}
		} catch (final KeyManagementException e) {
			Log.jlog.error(TAG + "SSL HANDSHAKE : ", e);
		}
	}

	public void sendSignatureData(final JSONStoreSignature info)
			throws ClientProtocolException, IOException, URISyntaxException {

		// This requires a pairing result. Unlike cancelNotification, there is no null check here.
		info.setSessionid(status.getPairingResult().getSessionid());
		info.setClienttype("upad");
		info.setDocid(status.getDocID());
		info.setSignatureid(status.getSignatureID());
		info.setImei("12345");
		info.setPairingToken(status.getPairingResult().getPairingToken());
		info.setUser(status.getPairingResult().getUserID());
		info.setPosition(status.getPositionobj());

		final String result = requestHelper.doHTTPJSONRequest(json
				.object2String(info), status.getPairingResult().getInsignURL()
				+ "rest/store/signature", null, null);

		final JSONBasicResult fromJson = json.String2Obj(result,
				JSONBasicResult.class);
		if (fromJson.getError() > 0) {
			Log.jlog.error("sendSignatureData Error: " + fromJson.getMessage());
		} else {
			Log.jlog.debug("sendSignatureData OK");
		}
	}

	public boolean hasSignature() {
		// This is true once a pen movement has been recorded since the last reset.
		return pointcollector.keySet().size() > 0;
	}

	public JsonHelper getJson() {
		return json;
	}

	public StatusKeeper getStatus() {
		return status;
	}

}
