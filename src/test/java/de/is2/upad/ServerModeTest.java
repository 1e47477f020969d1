/*
 * One bridge and one server serve the whole class, started once with the server's public key. The
 * tests share them, so each test begins by pairing anew or cancelling, and restores any pen file
 * it hides.
 */
package de.is2.upad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.is2.upad.http.LocalServer;
import de.is2.upad.http.ServerBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server mode with the pad stand-in and the signing server stand-in (jobs 4 to 9).
 */
public class ServerModeTest extends BridgeHarness {

	@BeforeClass
	public static void start() throws Exception {
		startStandIn();
		startBridge("upad.server.publickey=" + trustedKey());
	}

	@Test
	public void pairing() throws Exception {
		// Without %23 there is no # to split the code from the URL, and the bridge gives no
		// answer.
		assertNull("a parameter without # gets no answer", get("insignpad://123456insignpadend"));

		File off = new File(penFile.getPath() + ".off");
		// Hiding the pen file makes the pad absent, so pairing is refused with a PNG; the file is
		// renamed back at once.
		penFile.renameTo(off);
		assertTrue("no pad: PNG", isPng(pairingCall(standIn("code"))));
		off.renameTo(penFile);

		String code = standIn("code");
		assertTrue(isGif(pairingCall(code)));
		// The pairing request reaches the server with this code.
		await(() -> last(received("rest/mobilepairing/pairmobile")).getJSONObject("body").getString("pairingCode").equals(code));
		int polls = received("rest/signprocess/registerclient").length();
		// After pairing, the bridge keeps polling registerclient, and a new poll shows the loop is
		// running.
		await(() -> received("rest/signprocess/registerclient").length() > polls);
		assertTrue(isGif(get("getstatus")));

		// A code the server does not know is still taken with a GIF, but the status then falls
		// back to PNG.
		assertTrue(isGif(pairingCall("999")));
		await(() -> isPng(get("getstatus")));
	}

	@Test
	public void signing() throws Exception {
		String code = startSigning();
		String token = last(received("rest/signprocess/registerclient")).getJSONObject("body").getString("pairingToken");
		assertTrue(isGif(get("confirm")));

		JSONObject entry = await(() -> last(received("rest/store/signature")));
		JSONObject stored = entry.getJSONObject("body");
		assertEquals("doc1", stored.getString("docid"));
		assertEquals("sig" + code, stored.getString("signatureid"));
		assertEquals(token, stored.getString("pairingToken"));
		assertEquals(last(received("rest/signprocess/sendnotify")).getJSONObject("body").getString("sessionid"),
				stored.getString("sessionid"));
		assertEquals(0.3, stored.getJSONObject("position").getDouble("w"), 0);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(stored.getString("image"))));
		// Reads alpha with >>> 24. The corner must be transparent and more than 100 pixels fully
		// opaque, so the strokes were drawn on a clear background.
		assertTrue("the strokes are drawn", (image.getRGB(image.getWidth() - 2, image.getHeight() - 2) >>> 24) == 0
				&& countOpaque(image) > 100);
		// Three segments from the two strokes of STROKES. The replace turns 10.0 into 10 so the
		// doubles compare with the integer literals.
		assertEquals(new JSONArray("[{mx:10,my:10,lx:20,ly:30},{mx:20,my:30,lx:40,ly:20},{mx:50,my:50,lx:60,ly:40}]").toString(),
				new JSONArray(entry.getString("pendata")).toString().replace(".0", ""));
	}

	@Test
	public void cancel() throws Exception {
		String code = startSigning();
		int cancels = notified("UNTERSCHRIFT_ABBRUCH");
		standIn("cancel?code=" + code);
		// A cancel from the server ends the signing, so the buttons go.
		await(() -> isPng(get("showbuttons")));

		// Signs again, this time without a signatureid.
		standIn("sign?code=" + code);
		await(() -> isGif(get("showbuttons")));
		assertTrue(isGif(get("cancel")));
		assertTrue(isPng(get("showbuttons")));
		// The test cancelled twice, once from the server and once locally, so it waits for at
		// least two more abort notifications.
		await(() -> notified("UNTERSCHRIFT_ABBRUCH") >= cancels + 2);
	}

	@Test
	public void unpair() throws Exception {
		String code = pairWithSession();
		standIn("unpair?code=" + code);
		await(() -> isPng(get("getstatus")));

		pairWithSession();
		int unpairs = received("rest/mobilepairing/unpair").length();
		// A timestamp in the past makes the unpair deadline due at once, so the bridge unpairs by
		// itself.
		controller.getListenerThread().setTimeStamptoUnpair(System.currentTimeMillis() - 1);
		await(() -> received("rest/mobilepairing/unpair").length() > unpairs);
		await(() -> isPng(get("getstatus")));

		ServerBase serverBase = context.getBean(ServerBase.class);
		LocalServer before = serverBase.getLocalServer();
		// idle answers GIF and replaces the local server with a new instance.
		assertTrue(isGif(get("idle")));
		await(() -> serverBase.getLocalServer() != null && serverBase.getLocalServer() != before);
		await(() -> isPng(get("getstatus")));

		// half the unpair time past the unpair deadline, the bridge restarts the local server
		LocalServer restarted = serverBase.getLocalServer();
		long unpairTime = controller.getListenerThread().waitTimetoUnpair();
		// With a waitTimetoUnpair of 60000, the stamp is set 31000 ms back.
		controller.getListenerThread().setTimeStamptoUnpair(System.currentTimeMillis() - unpairTime / 2 - 1000);
		await(() -> serverBase.getLocalServer() != null && serverBase.getLocalServer() != restarted);
	}

	@Test
	public void padControls() throws Exception {
		pairWithSession();
		assertTrue(isGif(get("getstatus")));
		assertTrue(isPng(get("showbuttons")));
		assertTrue(isGif(get("detection")));
		startSigning();
		assertTrue(isGif(get("cancel")));
		assertTrue(isPng(get("showbuttons")));
		assertTrue(isGif(get("delete")));
		assertTrue(isGif(get("showbuttons")));
	}

	@Test
	public void pullOut() throws Exception {
		startSigning();
		int unpairs = received("rest/mobilepairing/unpair").length();
		File off = new File(penFile.getPath() + ".off");
		// Hiding the pen file during a signing acts as pulling out the pad; the finally block
		// renames it back so later tests still have a pad.
		penFile.renameTo(off);
		try {
			await(() -> received("rest/mobilepairing/unpair").length() > unpairs);
			await(() -> isPng(get("getstatus")));
			// calldetected still answers GIF after the pad is gone.
			assertTrue(isGif(get("calldetected")));
		} finally {
			off.renameTo(penFile);
		}
	}

	private static JSONObject last(JSONArray entries) {
		// Returning null when the list is empty lets await keep polling until an entry exists.
		return entries.length() == 0 ? null : entries.getJSONObject(entries.length() - 1);
	}

	private static int countOpaque(BufferedImage image) {
		int opaque = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Counts only fully opaque pixels, those with alpha 255.
				opaque += (image.getRGB(x, y) >>> 24) == 255 ? 1 : 0;
			}
		}
		return opaque;
	}
}
