/*
 * Checks a block against a checksum from the server. It uses the key in the upad.server.publickey
 * setting and the RSA helpers of EncryptionUtils.
 */
package de.is2.upad.security;

import de.is2.upad.encryption.EncryptionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

import org.bouncycastle.util.encoders.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks that a block (the public key of a signing) comes from the trusted signing server.
 */
@Component
@Scope("singleton")
public class RSAEncryptionUtil {

	/** The signing server's public RSA key, Base64 X.509. */
	@Value("${upad.server.publickey}")
	private String serverPublicKey;

	@Autowired
	private EncryptionUtils encryptionUtils;

	/**
	 * @return true only when checksum is the Base64 of the SHA-256 digest of the block's UTF-8
	 *         bytes, encrypted with the server's private key
	 */
	public boolean checkBlockWithEncryptedChecksum(String block, String checksum)
			throws GeneralSecurityException, IOException {
		// The key string is parsed again on every call; nothing is cached.
		PublicKey key = encryptionUtils.getRSAPublicKeyFromString(serverPublicKey);
		// Hashes the UTF-8 bytes, so the same text gives the same digest whatever the platform
		// charset.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(block.getBytes(StandardCharsets.UTF_8));
		// Decrypting the checksum with the public key must give back exactly the 32-byte digest.
		// MessageDigest.isEqual compares all bytes and does not stop at the first mismatch.
		return MessageDigest.isEqual(digest, encryptionUtils.decryptRSA(Base64.decode(checksum), key));
	}
}
