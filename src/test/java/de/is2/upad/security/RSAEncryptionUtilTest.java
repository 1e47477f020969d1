/*
 * Checks RSAEncryptionUtil.checkBlockWithEncryptedChecksum against checksums from
 * SigningServerStandIn.checksum, which is the Base64 of the block's SHA-256 digest encrypted with
 * a private key. The trusted public key comes from the system property set before the Spring
 * context is built, and the private key comes from stubs/server-private.key, which is the pair
 * SigningServerStandIn reads by default. A checksum over another block, or one made with another
 * key, must be refused.
 */
package de.is2.upad.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.is2.upad.standin.SigningServerStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The check of a signing's public key against the trusted server key.
 */
public class RSAEncryptionUtilTest {

	@Test
	public void acceptsOnlyTheTrustedServersChecksumOfTheBlock() throws Exception {
		// The public key file's text goes in untrimmed, unlike SigningServerStandIn, which trims
		// it before use.
		System.setProperty("upad.server.publickey", new String(Files.readAllBytes(Paths.get("stubs/server-public.key")), StandardCharsets.US_ASCII));
		// The private key file holds Base64 text of a PKCS#8 encoding, which is decoded before
		// KeyFactory reads it.
		byte[] pkcs8 = Base64.getDecoder().decode(Files.readAllBytes(Paths.get("stubs/server-private.key")));
		PrivateKey serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("beans.xml")) {
			RSAEncryptionUtil rsaeu = context.getBean(RSAEncryptionUtil.class);
			String block = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";

			assertTrue(rsaeu.checkBlockWithEncryptedChecksum(block, SigningServerStandIn.checksum(block, serverKey)));
			// The checksum still belongs to the original block, so one appended character makes
			// the digests differ.
			assertFalse("changed block", rsaeu.checkBlockWithEncryptedChecksum(block + "x", SigningServerStandIn.checksum(block, serverKey)));
			PrivateKey otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
			try {
				// A checksum made with a freshly generated key either fails the check or throws
				// while being decrypted, and both outcomes count as refused.
				assertFalse("other key", rsaeu.checkBlockWithEncryptedChecksum(block, SigningServerStandIn.checksum(block, otherKey)));
			} catch (java.security.GeneralSecurityException refused) {
				// a checksum of another key mostly fails to decrypt at all
			}
		}
	}
}
