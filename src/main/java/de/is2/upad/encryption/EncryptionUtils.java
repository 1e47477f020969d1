/*
 * Encrypts data with a hybrid scheme for a holder of an RSA public key, and compresses data before
 * it is embedded. encrypt parses the PEM key through stripHeaders and getRSAPublicKeyFromString,
 * encrypts the data with a fresh AES key from generateSecretKey, RSA-encrypts that key and the IV,
 * and packs everything into one length-prefixed byte array. decryptRSA undoes the RSA step for a
 * holder of the matching private key. The algorithm fields are read on every call, so setter
 * changes apply to the next encryption.
 */
package de.is2.upad.encryption;

import de.is2.upad.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.Deflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Hilfsfunktionen zur Verschlüsselung von sensiblen Daten.<br>
 */
@Component
@Scope("singleton")
public class EncryptionUtils implements IEncryptionUtils {

  /**
   * Transformation used by encrypt to RSA-wrap both the AES key and the IV; the same initialised
   * cipher object does both.
   */
  private String keyEncryptionAlgorithm = "RSA/ECB/PKCS1Padding";
  /**
   * Only the part before the first '/' is read, by generateSecretKey, to choose the key generator;
   * the data itself is encrypted with dataEncryptionAlgorithmV2.
   */
  private String dataEncryptionAlgorithm = "AES/ECB/PKCS7Padding";
  /**
   * CBC gives the cipher an IV, which is what makes encrypt write the "v2" marker and the wrapped
   * IV.
   */
  private String dataEncryptionAlgorithmV2 = "AES/CBC/PKCS7Padding";
  /**
   * Passed to KeyGenerator.init; 256 bits only works when the JVM crypto policy allows AES keys
   * longer than 128 bits.
   */
  private int dataKeyLengthInBits = 256;

  static {
    // Runs once when the class loads; without it the "BC" lookup in getRSAPublicKeyFromString
    // throws NoSuchProviderException.
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * Entfernt die PEM Header des Public Keys
   * 
   * @param publicKey
   * @return public key ohne header
   */
  private String stripHeaders(String publicKey) {
    // Only the two marker lines are removed; line breaks between them stay in the returned string.
    publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
    publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");

    return publicKey;
  }

  /**
   * Erstelle Schlüssel Objekt aus String
   * 
   * @param publicKey
   * @return public key
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws InvalidKeySpecException
   * @throws UnsupportedEncodingException
   */
  public PublicKey getRSAPublicKeyFromString(String publicKey) throws NoSuchAlgorithmException,
      NoSuchProviderException, UnsupportedEncodingException, InvalidKeySpecException {
    KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
    // The text left after the headers must be the base64 of a DER X.509 SubjectPublicKeyInfo;
    // other content makes generatePublic throw InvalidKeySpecException.
    byte[] publicKeyBytes = Base64.decode(publicKey.getBytes("UTF-8"));

    X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
    // java.security.PublicKey
    return keyFactory.generatePublic(x509KeySpec);
  }

  /**
   * Komprimiere Daten mit Deflater-Klasse
   * 
   * @param data
   * @return komprimierte daten
   */
  public byte[] compress(byte[] data) {
    Deflater compressor = new Deflater();
    compressor.setLevel(Deflater.BEST_COMPRESSION);
    compressor.setInput(data);
    // finish must come before the loop so deflate knows the input is complete and finished() can
    // eventually turn true.
    compressor.finish();
    ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
    byte[] buf = new byte[1024];
    while (!compressor.finished()) {
      int count = compressor.deflate(buf);
      bos.write(buf, 0, count);
    }
    // Releases the Deflater's native memory, which is not freed until end is called or the object
    // is collected.
    compressor.end();
    try {
      bos.close();
    } catch (IOException e) {
    }
    byte[] compressedData = bos.toByteArray();
    // Example: 1000 input bytes compressed to 400 give savedbytes 600 and log 60%; output larger
    // than the input logs a negative figure.
    float savedbytes = data.length - compressedData.length;
    Log.jlog.info("Compression of signature metadata saved " + (savedbytes / data.length * 100.0f)
        + "% (=" + savedbytes + " bytes) of space in the pdf.");
    return compressedData;
  }

  /**
   * Verschlüsselt Daten mit einem Hybridverfahren (AES + RSA)
   * 
   * @param data
   * @param publicKey
   * @return verschlüsselte daten
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws InvalidKeySpecException
   * @throws NoSuchPaddingException
   * @throws InvalidKeyException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   * @throws IOException
   */
  public byte[] encrypt(byte[] data, String publicKey) throws NoSuchAlgorithmException,
      NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IOException {
    // A null key returns the data unencrypted; the key is parsed before the data check, so a
    // malformed key throws even when the data is empty, and null or empty data with a valid key
    // returns null.
    if (publicKey == null) return data;
    PublicKey apiPublicKey = getRSAPublicKeyFromString(stripHeaders(publicKey));
    if (data == null || data.length == 0) {
      return null;
    }
    // generiere schlüssel
    SecretKey skey = generateSecretKey();
    // daten verschlüsseln
    byte[] rawaeskey = skey.getEncoded();
    Cipher datacipher = Cipher.getInstance(dataEncryptionAlgorithmV2);
    // Only logs; a restricted policy still surfaces as an InvalidKeyException from init below.
    int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
    if (maxKeyLen <= 128) {
      Log.jlog
          .fatal("maximum allowed key size by vm security is "
              + maxKeyLen
              + "(bits) and should be more than 128!\n"
              + "See http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html "
              + "for Info on enabling unlimited cryptographic strength.");
    }
    // No IV is passed, so the provider makes a random one for CBC, which getIV reads back for the
    // output.
    datacipher.init(Cipher.ENCRYPT_MODE, skey);
    byte[] encrypteddata = datacipher.doFinal(data);
    Cipher keycipher = Cipher.getInstance(keyEncryptionAlgorithm);
    keycipher.init(Cipher.ENCRYPT_MODE, apiPublicKey);
    // The RSA output is as long as the key modulus, e.g. 256 bytes for a 2048-bit key.
    byte[] encryptedkey = keycipher.doFinal(rawaeskey);

    ByteArrayOutputStream bb = new ByteArrayOutputStream();
    DataOutputStream bs = new DataOutputStream(bb);
    if (datacipher.getIV() != null) {
      // writeChars emits each char as two bytes, so the marker takes 4 bytes; the layout is
      // marker, int key length, wrapped key, int IV length, wrapped IV, ciphertext.
      bs.writeChars("v2");
    }
    bs.writeInt(encryptedkey.length);
    bs.write(encryptedkey);
    if (datacipher.getIV() != null) {
      // doFinal resets keycipher to its initialised state, so it can wrap the IV without another
      // init.
      byte[] encryptedIV = keycipher.doFinal(datacipher.getIV());
      bs.writeInt(encryptedIV.length);
      bs.write(encryptedIV);
    }
    // Example: 100 data bytes pad to 112 under PKCS7; with a 2048-bit key the total is 4 + 4 + 256
    // + 4 + 256 + 112 = 636 bytes.
    bs.write(encrypteddata);
    bs.flush();

    return bb.toByteArray();
  }

  /**
   * base64 encode.
   * 
   * @param data
   * @return kodierte daten
   */
  public byte[] base64encode(byte[] data) {
    return Base64.encode(data);
  }

  /**
   * Generiere einen geheimen Schlüssel für die AES verschlüsselung der Daten
   * 
   * @return secret key
   * @throws NoSuchAlgorithmException
   */
  private SecretKey generateSecretKey() throws NoSuchAlgorithmException {
    // For "AES/ECB/PKCS7Padding" this yields "AES"; a value without '/' makes substring throw
    // StringIndexOutOfBoundsException.
    String alg = dataEncryptionAlgorithm.substring(0, dataEncryptionAlgorithm.indexOf('/'));
    KeyGenerator kgen = KeyGenerator.getInstance(alg);
    kgen.init(dataKeyLengthInBits);
    SecretKey skey = kgen.generateKey();
    return skey;
  }

  /**
   * Entschlüssele ein RSA-verschlüsseltes byte array
   * 
   * @param encryptedAESKEY
   * @param rsapk
   * @return entschlüsselte daten
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws InvalidKeyException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   */
  public byte[] decryptRSA(byte[] encryptedAESKEY, Key rsapk) throws NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
    // Decrypts one RSA block such as the wrapped key or IV from encrypt; the input must not be
    // longer than the key modulus.
    Cipher rsa = Cipher.getInstance("RSA");
    rsa.init(Cipher.DECRYPT_MODE, rsapk);
    return rsa.doFinal(encryptedAESKEY);
  }

  public String getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  /**
   * Changes apply to the next encrypt call, as the field is read there each time.
   */
  public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
    this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
  }

  public String getDataEncryptionAlgorithm() {
    return dataEncryptionAlgorithm;
  }

  public void setDataEncryptionAlgorithm(String dataEncryptionAlgorithm) {
    this.dataEncryptionAlgorithm = dataEncryptionAlgorithm;
  }

  public String getDataEncryptionAlgorithmV2() {
    return dataEncryptionAlgorithmV2;
  }

  public void setDataEncryptionAlgorithmV2(String dataEncryptionAlgorithmV2) {
    this.dataEncryptionAlgorithmV2 = dataEncryptionAlgorithmV2;
  }

  public int getDataKeyLengthInBits() {
    return dataKeyLengthInBits;
  }

  public void setDataKeyLengthInBits(int dataKeyLengthInBits) {
    this.dataKeyLengthInBits = dataKeyLengthInBits;
  }
}
