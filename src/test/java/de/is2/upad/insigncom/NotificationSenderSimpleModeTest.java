/*
 * Calls NotificationSenderSimpleMode's static state methods directly, without Spring or a pad. It
 * checks how a sent signature, a cancel notification and a cancel of all ids move the states of
 * two acquisitions. The static currentid chooses which acquisition the sender's calls change.
 */
package de.is2.upad.insigncom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import de.is2.sign.service.rest.json.JSONStoreSignature;

import org.junit.Test;

/**
 * The state rules of standalone mode's acquisitions.
 */
public class NotificationSenderSimpleModeTest {

	@Test
	public void statesOfAcquisitions() throws Exception {
		NotificationSenderSimpleMode sender = new NotificationSenderSimpleMode();
		NotificationSenderSimpleMode.setState("id1", "running");
		// Because the sender acts on currentid, id2 changes below and id1 keeps running.
		NotificationSenderSimpleMode.currentid = "id2";
		NotificationSenderSimpleMode.setState("id2", "running");

		JSONStoreSignature signature = new JSONStoreSignature();
		sender.sendSignatureData(signature);
		assertEquals("done", NotificationSenderSimpleMode.getState("id2"));
		assertEquals("running", NotificationSenderSimpleMode.getState("id1"));
		assertSame("the current acquisition's signature", signature, NotificationSenderSimpleMode.getStored("id1"));

		sender.cancelNotification();
		assertEquals("cancel", NotificationSenderSimpleMode.getState("id2"));
		assertNull(NotificationSenderSimpleMode.getStored("id2"));

		// id3 was never set, so it still has no state after this call.
		NotificationSenderSimpleMode.setAllState("cancel");
		assertEquals("cancel", NotificationSenderSimpleMode.getState("id1"));
		assertNull("only known ids change", NotificationSenderSimpleMode.getState("id3"));
	}
}
