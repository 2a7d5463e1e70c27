/*
 * Encrypts and decrypts strings with a password-derived key through the Bouncy Castle FIPS
 * provider. The constructor registers the provider once per JVM. Each call then derives the key
 * from the stored password and salt, runs the configured cipher, and Base64-encodes or decodes the
 * result. Encryption emits the generated IV followed by the ciphertext, and decrypt reads that
 * same layout back. Both sides must therefore use identical algorithm names, key size, password
 * and salt.
 */
package com.lanvatix.wmutil.general;

import java.nio.ByteBuffer;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

public class BCEncryptionHandler {

	private String encryptionAlgorithm;
	private String secretKeyFactoryAlgorithm;
	private String secretKeySpecAlgorithm;
	private int keySize;
	private char[] password;
	private byte[] salt;
	/**
	 * Shared by all instances; the first constructor call adds the provider and puts Bouncy Castle
	 * into approved-only mode for the whole JVM, and later calls skip both.
	 */
	private static boolean providerAdded = false;

	public BCEncryptionHandler(String encryptionAlgorithm, String secretKeyFactoryAlgorithm,
			String secretKeySpecAlgorithm, int keySize, String password, String salt) {

		addProviderIfNotAdded();
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.secretKeyFactoryAlgorithm = secretKeyFactoryAlgorithm;
		this.secretKeySpecAlgorithm = secretKeySpecAlgorithm;
		this.keySize = keySize;
		this.password = password.toCharArray();
		// getBytes() uses the platform default charset, so the derived key matches across machines
		// only if the salt bytes do.
		this.salt = salt.getBytes();
	}

	private void addProviderIfNotAdded() {

		if (!providerAdded) {
			Security.addProvider(new BouncyCastleFipsProvider());
			CryptoServicesRegistrar.setApprovedOnlyMode(true);
			providerAdded = true;
		}
	}

	/**
	 * This will handle the encrypting plain text using the configured algorithm with BC FIPS
	 * 
	 * @param textToEncrypt
	 * @return - Base64 string of the initial vector followed by the cipher text
	 * @throws Exception
	 */
	public String encrypt(String textToEncrypt) throws Exception {

		if (textToEncrypt == null) {
			throw new Exception("Invalid plainText: cannot be NULL");
		}

		// create a key spec -- a key spec is created and it will be used in creating a secret key
		SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyFactoryAlgorithm,
				BouncyCastleFipsProvider.PROVIDER_NAME);
		// 1024 is the PBKDF iteration count and keySize is the derived key length in bits; the
		// same inputs always give the same key, which is what lets decrypt rebuild it.
		KeySpec spec = new PBEKeySpec(password, salt, 1024, keySize);
		SecretKey tempSecretKey = factory.generateSecret(spec);
		// Rewraps the derived bytes so the cipher sees a key of secretKeySpecAlgorithm rather than
		// a PBE key.
		SecretKey secretKey = new SecretKeySpec(tempSecretKey.getEncoded(), secretKeySpecAlgorithm);

		// encrypt the text
		Cipher cipher = Cipher.getInstance(encryptionAlgorithm, BouncyCastleFipsProvider.PROVIDER_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// No IV was supplied to init, so the provider generates one, and it must be stored with
		// the output.
		byte[] initialVector = cipher.getIV();
		byte[] ciphertext = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));

		// storing the initial vector and the cipher text together
		ByteBuffer buffer = ByteBuffer.allocate(initialVector.length + ciphertext.length);
		buffer.put(initialVector);
		buffer.put(ciphertext);

		return Base64.getEncoder().encodeToString(buffer.array());
	}

	/**
	 * This will handle the decrypting encrypted text using the configured algorithm with BC FIPS
	 * 
	 * @param encryptedMessage
	 * @return - the decrypted string
	 * @throws Exception
	 */
	public String decrypt(String encryptedMessage) throws Exception {

		if (encryptedMessage == null) {
			throw new Exception("Invalid encrypted text: cannot be NULL");
		}

		// separate the initial vector and the cipher text
		ByteBuffer buffer = ByteBuffer.wrap(Base64.getMimeDecoder().decode(encryptedMessage));

		// regenerate the secret key with the given password + salt
		SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKeyFactoryAlgorithm,
				BouncyCastleFipsProvider.PROVIDER_NAME);
		KeySpec spec = new PBEKeySpec(password, salt, 1024, keySize);
		SecretKey tempSecretKey = factory.generateSecret(spec);
		SecretKey secretKey = new SecretKeySpec(tempSecretKey.getEncoded(), secretKeySpecAlgorithm);

		/*
		 * The cipher is first initialized in encrypt mode only to learn the length of the
		 * initial vector, then re-initialized in decrypt mode with the stored initial vector.
		 */
		Cipher cipher = Cipher.getInstance(encryptionAlgorithm, BouncyCastleFipsProvider.PROVIDER_NAME);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] initialVector = new byte[cipher.getIV().length];
		// The first IV-length bytes of the decoded buffer are the IV; everything after them is
		// ciphertext.
		buffer.get(initialVector);
		byte[] encryptedText = new byte[buffer.remaining()];
		buffer.get(encryptedText);

		cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(initialVector));
		// UTF-8 matches the encoding applied to the plaintext in encrypt.
		return new String(cipher.doFinal(encryptedText), "UTF-8");
	}
}
