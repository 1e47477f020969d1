/*
 * Compresses, then encrypts with a public key given as a string, then encodes as Base64. This is
 * the order the pen data of a stored signature goes through.
 */
package de.is2.upad.encryption;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Compresses and encrypts a pad's pen data.
 */
public interface IEncryptionUtils {

	byte[] compress(byte[] data);

	byte[] encrypt(byte[] data, String publicKey) throws GeneralSecurityException, IOException;

	byte[] base64encode(byte[] data);
}
