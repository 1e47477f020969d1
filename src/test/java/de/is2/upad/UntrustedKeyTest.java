/*
 * Pairs the bridge with SigningServerStandIn and opens a session without handing the bridge that
 * server's public key, then sends signature metadata. The bridge must go on polling
 * registerclient, set no signature id and store nothing.
 */
package de.is2.upad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.is2.upad.util.StatusKeeper;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server mode without the signing server's key: its signature metadata is refused.
 */
public class UntrustedKeyTest extends BridgeHarness {

	@BeforeClass
	public static void start() throws Exception {
		startStandIn();
		startBridge();
	}

	@Test
	public void metadataWithoutTrustedKeyStartsNoSigning() throws Exception {
		String code = pairWithSession();
		int polls = received("rest/signprocess/registerclient").length();
		standIn("sign?code=" + code);
		// More than one further poll shows that the bridge fetched the queued metadata
		// notification and kept polling afterwards.
		await(() -> received("rest/signprocess/registerclient").length() > polls + 1);
		assertTrue(isPng(get("showbuttons")));
		assertTrue(isPng(get("confirm")));
		assertEquals(null, context.getBean(StatusKeeper.class).getSignatureID());
		assertEquals(0, received("rest/store/signature").length());
	}
}
