/*
 * A driver reports each pen movement as a timed segment from the old point to the new one, the
 * same shape as JSONSignatureLine. It then sends either the signature or a cancel, and both calls
 * can fail with I/O or URI errors.
 */
package de.is2.upad.insigncom;

import de.is2.sign.service.rest.json.JSONStoreSignature;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;

/**
 * Through this a pad driver collects the pen points and reports a signature or a cancel.
 */
public interface INotificationSender {

	void addToPoinatcollector(long time, float oldX, float oldY, float newX, float newY);

	void resetPointcollector();

	void cancelNotification() throws IOException, URISyntaxException;

	void sendSignatureData(JSONStoreSignature info) throws ClientProtocolException, IOException, URISyntaxException;

	boolean hasSignature();
}
