/*
 * Drives the bridge, started in simple mode, through its local HTTP port: it acquires signatures
 * and reads their outcome with waitforsignature, while the bridge's confirm and cancel endpoints
 * act as the pad's buttons. All acquisition state sits in the static maps of
 * NotificationSenderSimpleMode, keyed by acquisition id. That is why each test starts with
 * acquire(), which returns only once the id is running or nodevice. Unplugging the pad is done by
 * renaming the harness's pen file, and the file is always renamed back in finally so later tests
 * find the pad again.
 */
package de.is2.upad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.is2.upad.insigncom.NotificationSenderSimpleMode;
import de.is2.upad.standin.PenFilePad;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Standalone mode with the pad stand-in (jobs 9 to 11).
 */
public class StandaloneModeTest extends BridgeHarness {

	/**
	 * Compared byte for byte with what the PenFilePad bean holds after an acquisition.
	 */
	private static final byte[] BACKGROUND = { 1, 2, 3 };

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class, so all tests share one bridge and one static state, and ids
		// keep increasing across tests.
		startBridge("UPADBRIDGESIMPLE=true");
	}

	private static String acquire() throws Exception {
		// The background goes Base64-encoded in the request body, and the id in the answer is the
		// handle for every later waitforsignature call.
		String body = "{\"reasonText\":\"Kaufvertrag\",\"backgroundImageb64\":\"" + Base64.getEncoder().encodeToString(BACKGROUND) + "\"}";
		String id = new JSONObject(text(call("http://127.0.0.1:56431/aquiresignature", body, null))).getString("id");
		// Either state ends the wait: running while the pen file exists, nodevice while it has
		// been moved aside, as in the last part of acquireAndWait.
		await(() -> "running".equals(NotificationSenderSimpleMode.getState(id)) || "nodevice".equals(NotificationSenderSimpleMode.getState(id)));
		return id;
	}

	@Test
	public void acquireAndWait() throws Exception {
		String id = acquire();
		// Ids carry a two-character prefix and then a running number, so a second acquisition gets
		// the next number; for example, 7 after the prefix is followed by 8.
		assertEquals(Integer.parseInt(id.substring(2)) + 1, Integer.parseInt(acquire().substring(2)));
		id = acquire();
		assertArrayEquals(BACKGROUND, context.getBean(PenFilePad.class).getBackgroundImage());
		long start = System.currentTimeMillis();
		// With no signature yet, the call holds the request for at least five seconds before it
		// answers wait, which the elapsed time checks.
		assertEquals("{\"wait\":true}", text(get("waitforsignature/" + id)));
		assertTrue(System.currentTimeMillis() - start >= 5000);

		// Confirming returns a GIF, and the next waitforsignature must then give the stored
		// signature, whose image ImageIO can decode.
		assertTrue(isGif(get("confirm")));
		JSONObject stored = new JSONObject(text(get("waitforsignature/" + id)));
		assertTrue(stored.has("biodata"));
		assertTrue(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(stored.getString("image")))).getWidth() > 0);

		// Without the pen file the pad counts as absent, so a new acquisition ends as nodevice;
		// the finally block restores the file even when the assertion fails.
		File off = new File(penFile.getPath() + ".off");
		penFile.renameTo(off);
		try {
			assertEquals("{\"error\":\"nodevice\"}", text(get("waitforsignature/" + acquire())));
		} finally {
			off.renameTo(penFile);
		}
	}

	@Test
	public void cancel() throws Exception {
		String id = acquire();
		get("cancelaquisition");
		assertEquals("{\"cancel\":true}", text(get("waitforsignature/" + id)));
		assertTrue(isPng(get("showbuttons")));

		// This is the second way to cancel: the bridge's cancel endpoint answers with a GIF and
		// ends the new acquisition as cancelled too.
		String next = acquire();
		assertTrue(isGif(get("cancel")));
		assertEquals("{\"cancel\":true}", text(get("waitforsignature/" + next)));
	}

	@Test
	public void pullOut() throws Exception {
		String id = acquire();
		File off = new File(penFile.getPath() + ".off");
		penFile.renameTo(off);
		try {
			// Here the pad vanishes during a running acquisition, so the wait has to cover the
			// pad's pen file check, which runs about once a second.
			await(() -> "nodevice".equals(NotificationSenderSimpleMode.getState(id)));
			assertEquals("{\"error\":\"nodevice\"}", text(get("waitforsignature/" + id)));
		} finally {
			off.renameTo(penFile);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void untouchedAcquisitionTimesOut() throws Exception {
		String id = acquire();
		// The private static timeout map of ids to deadlines is reached by reflection. This id's
		// deadline is set one millisecond in the past, so the next check ends it as timeout
		// without waiting out the real period.
		Field deadlines = NotificationSenderSimpleMode.class.getDeclaredField("timeout");
		deadlines.setAccessible(true);
		synchronized (deadlines) {
			((Map<String, Long>) deadlines.get(null)).put(id, System.currentTimeMillis() - 1);
		}
		await(() -> "timeout".equals(NotificationSenderSimpleMode.getState(id)));
		assertEquals("{\"timeout\":true}", text(get("waitforsignature/" + id)));
	}
}
