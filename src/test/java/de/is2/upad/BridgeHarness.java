package de.is2.upad;

import de.is2.upad.standin.SigningServerStandIn;
import de.is2.upad.util.SingleInstanceApplication;
import de.is2.upad.util.StatusKeeper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs the bridge as Main does, with the pad stand-in on a pen file of two strokes, and the
 * signing server stand-in; calls both over HTTP.
 */
public abstract class BridgeHarness {

	protected static final String SERVER = "http://localhost:56500/";
	/**
	 * Two strokes separated by the blank line. Consecutive points become segments, giving 10,10 to
	 * 20,30, then 20,30 to 40,20, then 50,50 to 60,40, with no segment between the strokes.
	 */
	protected static final String STROKES = "10 10\n20 30\n40 20\n\n50 50\n60 40\n";
	protected static ClassPathXmlApplicationContext context;
	protected static UpadController controller;
	protected static File penFile;
	private static Thread main;

	static {
		// lets the tests send Origin and Connection
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
	}

	protected static void startStandIn() throws Exception {
		SigningServerStandIn.main(new String[] { "56500" });
	}

	protected static String trustedKey() throws IOException {
		return new String(Files.readAllBytes(Paths.get("stubs/server-public.key")), StandardCharsets.US_ASCII).trim();
	}

	/** Starts the bridge with the given settings (key=value). */
	protected static void startBridge(String... settings) throws Exception {
		penFile = File.createTempFile("pen", ".txt");
		Files.write(penFile.toPath(), STROKES.getBytes(StandardCharsets.US_ASCII));
		// The pen file's path reaches the pad through this property, set before the context is
		// built.
		System.setProperty("upad.standin.penfile", penFile.getPath());
		for (String setting : settings) {
			// Splits at the first = only, so a value may itself contain =: k=ab== sets k to ab==,
			// as Base64 keys need.
			System.setProperty(setting.split("=", 2)[0], setting.split("=", 2)[1]);
		}
		context = new ClassPathXmlApplicationContext("beans.xml");
		controller = (UpadController) context.getBean("upadController");
		main = new Thread(controller::run);
		main.start();
		// The bridge counts as ready once getstatus answers at all, whatever the image.
		await(() -> get("getstatus") != null);
	}

	@AfterClass
	public static void stopBridge() throws Exception {
		// Sends /kill to the running bridge and waits for its port to close, then gives the
		// controller thread 20 s to end before the context is closed.
		SingleInstanceApplication.quitOthers();
		main.join(20000);
		context.close();
	}

	/** Polls until the condition holds, 30 s at most. */
	protected static <T> T await(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			T value = condition.call();
			// Null or Boolean false means not yet. Any other value ends the wait and is returned,
			// so a caller can wait for an answer and then use it.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(200);
		}
	}

	/** The bridge's answer to a request on its local server, or null where it gives none. */
	protected static byte[] get(String path) {
		return call("http://127.0.0.1:56431/" + path, null, null);
	}

	protected static byte[] call(String url, String body, String origin) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(40000);
			// Connection is a restricted header and is sent only because of the property set in
			// the static block.
			conn.setRequestProperty("Connection", "close");
			if (origin != null) {
				conn.setRequestProperty("Origin", origin);
			}
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = conn.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			// Refused connections, timeouts and error statuses, which make getInputStream throw,
			// all turn into null.
			return null;
		}
	}

	protected static String text(byte[] answer) {
		return new String(answer, StandardCharsets.UTF_8);
	}

	protected static boolean isGif(byte[] answer) {
		return answer != null && text(answer).startsWith("GIF");
	}

	protected static boolean isPng(byte[] answer) {
		// Checks bytes 1 and 2 of the PNG signature, P and N; null or shorter answers do not
		// count.
		return answer != null && answer.length > 3 && answer[1] == 'P' && answer[2] == 'N';
	}

	protected static String standIn(String call) {
		return text(call(SERVER + "standin/" + call, null, null));
	}

	/** What the server stand-in received on the given path, oldest first. */
	protected static JSONArray received(String path) {
		JSONArray matching = new JSONArray();
		for (Object entry : new JSONArray(standIn("received"))) {
			// Matches on the end of the path, so a call is found whatever prefix comes before it.
			if (((JSONObject) entry).getString("path").endsWith(path)) {
				matching.put(entry);
			}
		}
		return matching;
	}

	/** How often the bridge sent the server this notification. */
	protected static int notified(String notificationId) {
		int count = 0;
		for (Object entry : received("rest/signprocess/sendnotify")) {
			// Reads body.notification.notificationid of each notify call.
			if (((JSONObject) entry).getJSONObject("body").getJSONObject("notification").getString("notificationid")
					.equals(notificationId)) {
				count++;
			}
		}
		return count;
	}

	protected static byte[] pairingCall(String code) throws IOException {
		return get("insignpad://" + code + "%23" + URLEncoder.encode(SERVER, "UTF-8") + "insignpadend");
	}

	/** Pairs the bridge with a fresh code and opens a session, which the bridge answers; returns the code. */
	protected static String pairWithSession() throws Exception {
		String code = standIn("code");
		// Counted before pairing, so a READY left from an earlier test is not taken for this one.
		int ready = notified("SMARTPHONE_READY");
		if (!isGif(pairingCall(code))) {
			throw new AssertionError("pairing refused");
		}
		await(() -> standIn("session?code=" + code).contains("\"error\":0"));
		await(() -> notified("SMARTPHONE_READY") > ready);
		return code;
	}

	/** Pairs, opens a session and sends the metadata of signature "sig<code>"; returns once the pad signs it. */
	protected static String startSigning() throws Exception {
		get("cancel");
		// The cancel sent just before this clears any signing left from an earlier test, and its
		// answer is ignored.
		String code = pairWithSession();
		standIn("sign?code=" + code + "&signatureid=sig" + code);
		StatusKeeper status = context.getBean(StatusKeeper.class);
		// Done once the bridge holds this signature's id and showbuttons answers GIF.
		await(() -> ("sig" + code).equals(status.getSignatureID()) && isGif(get("showbuttons")));
		return code;
	}
}
