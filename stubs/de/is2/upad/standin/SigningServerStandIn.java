package de.is2.upad.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.is2.sign.service.rest.json.JSONBasicResult;
import de.is2.sign.service.rest.json.JSONClientNotification;
import de.is2.sign.service.rest.json.JSONInsignSignatureMetadata;
import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.JSONWaitForNotificationResponse;
import de.is2.sign.service.rest.json.NotificationId;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the signing server, for running the bridge where none can be had. It serves on
 * 127.0.0.1 the REST calls that the bridge makes, and the tester's own calls under /standin/:
 * code (a fresh pairing code), session, sign, cancel and unpair (each with ?code=), and received.
 * Its RSA key pair lies in server-public.key and server-private.key of the folder given second
 * (default stubs).
 */
public class SigningServerStandIn {

	/** One pairing, found by its code. */
	private static class Pairing {
		String code;
		String userID = UUID.randomUUID().toString();
		String token = UUID.randomUUID().toString();
		String sessionid;
		LinkedBlockingQueue<JSONClientNotification> queue = new LinkedBlockingQueue<>();
	}

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
	private final List<Map<String, Object>> received = new ArrayList<>();
	private final String publicKey;
	private final PrivateKey privateKey;

	public SigningServerStandIn(String keyFolder) throws Exception {
		publicKey = new String(Files.readAllBytes(Paths.get(keyFolder, "server-public.key")), StandardCharsets.US_ASCII).trim();
		byte[] pkcs8 = Base64.getDecoder().decode(Files.readAllBytes(Paths.get(keyFolder, "server-private.key")));
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		SigningServerStandIn standIn = new SigningServerStandIn(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("signing server stand-in on http://127.0.0.1:" + port + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object answer;
		try {
			if (path.startsWith("/standin/")) {
				answer = tester(path.substring(9), query(exchange.getRequestURI().getRawQuery()));
			} else {
				answer = rest(path, body);
			}
		} catch (Exception e) {
			answer = result(1, e.toString());
		}
		byte[] bytes = (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object rest(String path, String body) throws Exception {
		Map<?, ?> request = gson.fromJson(body.isEmpty() ? "{}" : body, Map.class);
		synchronized (received) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("path", path);
			entry.put("body", request);
			if (path.endsWith("rest/store/signature")) {
				try {
					entry.put("pendata", decryptPenData((String) request.get("biodata")));
				} catch (Exception e) {
					entry.put("pendata", "not readable: " + e);
				}
			}
			received.add(entry);
		}
		Pairing pairing = byToken((String) request.get("pairingToken"));
		if (path.endsWith("rest/mobilepairing/pairmobile")) {
			String code = (String) request.get("pairingCode");
			if (!codes.remove(code)) {
				return result(1, "Unbekannter Kopplungscode");
			}
			Pairing created = new Pairing();
			created.code = code;
			pairings.put(code, created);
			JSONUpadPairingResult answer = new JSONUpadPairingResult();
			answer.setError(0);
			answer.setUserID(created.userID);
			answer.setPairingToken(created.token);
			return answer;
		} else if (path.endsWith("rest/mobilepairing/checktoken")) {
			return result(pairing == null ? 1 : 0, pairing == null ? "Token ungültig" : "OK");
		} else if (path.endsWith("rest/mobilepairing/unpair")) {
			if (pairing != null) {
				pairings.remove(pairing.code);
			}
			return result(0, "OK");
		} else if (path.endsWith("rest/signprocess/registerclient")) {
			if (pairing == null) {
				return result(1, "Token ungültig");
			}
			JSONClientNotification next = pairing.queue.poll(3, TimeUnit.SECONDS);
			if (next == null) {
				next = notification(pairing.sessionid == null ? NotificationId.NO_SESSION : NotificationId.NO_NOTIFICATION, null);
			} else if (NotificationId.SMARTPHONE_UNPAIRED.name().equals(next.getNotificationid())) {
				pairings.remove(pairing.code);
			}
			JSONWaitForNotificationResponse answer = new JSONWaitForNotificationResponse();
			answer.setError(0);
			answer.setSessionid(pairing.sessionid);
			answer.setNotification(next);
			return answer;
		} else if (path.endsWith("rest/signprocess/sendnotify") || path.endsWith("rest/store/signature")) {
			return result(0, "OK");
		}
		return result(1, "Unbekannter Aufruf " + path);
	}

	private Object tester(String call, Map<String, String> query) throws Exception {
		if (call.equals("code")) {
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.add(code);
			return code;
		} else if (call.equals("received")) {
			synchronized (received) {
				return gson.toJson(received);
			}
		}
		Pairing pairing = pairings.get(query.get("code"));
		if (pairing == null) {
			return result(1, "Keine Kopplung zum Code " + query.get("code"));
		}
		if (call.equals("session")) {
			pairing.sessionid = UUID.randomUUID().toString();
			pairing.queue.add(notification(NotificationId.SESSION_VORHANDEN, null));
		} else if (call.equals("sign")) {
			JSONInsignSignatureMetadata meta = new JSONInsignSignatureMetadata();
			meta.setSessionid(pairing.sessionid);
			meta.setDocid(query.getOrDefault("docid", "doc1"));
			meta.setSignatureid(query.getOrDefault("signatureid", "sig1"));
			meta.setDocname(query.getOrDefault("docname", "Vertrag.pdf"));
			meta.setRole(query.getOrDefault("role", "Kunde"));
			meta.setVorname(query.getOrDefault("vorname", "Erika"));
			meta.setNachname(query.getOrDefault("nachname", "Mustermann"));
			JSONPagePosition position = new JSONPagePosition();
			position.setPage(0);
			position.setX0(0.1);
			position.setY0(0.8);
			position.setW(0.3);
			position.setH(0.1);
			meta.setPosition(position);
			meta.setPublickey(publicKey + ":::" + checksum(publicKey, privateKey));
			pairing.queue.add(notification(NotificationId.UNTERSCHRIFT_METADATEN, gson.toJson(meta)));
		} else if (call.equals("cancel")) {
			pairing.queue.add(notification(NotificationId.UNTERSCHRIFT_ABBRUCH, null));
		} else if (call.equals("unpair")) {
			pairing.queue.add(notification(NotificationId.SMARTPHONE_UNPAIRED, null));
		} else {
			return result(1, "Unbekannter Aufruf " + call);
		}
		return result(0, "OK");
	}

	/** Base64 of the block's SHA-256 digest, encrypted with the private key. */
	public static String checksum(String block, PrivateKey privateKey) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, privateKey);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(block.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(rsa.doFinal(digest));
	}

	/**
	 * Reads the bridge's pen data: "v2", then key length and RSA-encrypted AES key, IV length and
	 * RSA-encrypted IV, AES-CBC data, deflated.
	 */
	private String decryptPenData(String biodata) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(biodata)));
		if (in.readChar() != 'v' || in.readChar() != '2') {
			throw new IOException("pen data without IV");
		}
		byte[] encryptedKey = new byte[in.readInt()];
		in.readFully(encryptedKey);
		byte[] encryptedIV = new byte[in.readInt()];
		in.readFully(encryptedIV);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(encryptedKey), "AES"), new IvParameterSpec(rsa.doFinal(encryptedIV)));
		byte[] deflated = aes.doFinal(in.readAllBytes());
		return new String(new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes(), StandardCharsets.UTF_8);
	}

	private Pairing byToken(String token) {
		return pairings.values().stream().filter(p -> p.token.equals(token)).findFirst().orElse(null);
	}

	private static JSONClientNotification notification(NotificationId id, String payload) {
		JSONClientNotification notification = new JSONClientNotification();
		notification.setClienttype("server");
		notification.setNotificationid(id.name());
		notification.setNotification(payload);
		return notification;
	}

	private static JSONBasicResult result(int error, String message) {
		JSONBasicResult result = new JSONBasicResult();
		result.setError(error);
		result.setMessage(message);
		return result;
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
