/*
 * Encrypts and decrypts strings with AES-256-CBC through a Mozilla JSS CryptoManager running in
 * FIPS mode over an NSS database directory. getInstance builds one shared handler, whose
 * constructor initialises the CryptoManager, registers the password callback and sets the token
 * password. Each encrypt or decrypt call logs into the internal key storage token, uses the
 * SecretDecoderRing Encryptor or Decryptor, logs out again, and converts between bytes and Base64
 * text.
 */
package com.lanvatix.wmutil.general;

import java.util.Base64;

import org.mozilla.jss.CryptoManager;
import org.mozilla.jss.InitializationValues;
import org.mozilla.jss.SecretDecoderRing.Decryptor;
import org.mozilla.jss.SecretDecoderRing.Encryptor;
import org.mozilla.jss.SecretDecoderRing.KeyManager;
import org.mozilla.jss.crypto.AlreadyInitializedException;
import org.mozilla.jss.crypto.CryptoToken;
import org.mozilla.jss.crypto.EncryptionAlgorithm;
import org.mozilla.jss.crypto.KeyGenAlgorithm;
import org.mozilla.jss.util.Password;

public class JSSEncryptionHandler {

	/**
	 * Created lazily by the first getInstance call; later calls return it and ignore their
	 * arguments, so the database location and password are fixed by the first caller.
	 */
	private static JSSEncryptionHandler instance;
	private InitializationValues values;
	private EncryptionAlgorithm encAlg;
	private KeyGenAlgorithm keyGenAlg;
	private CryptoManager cm;
	private CryptoToken ksToken;
	private Password key;

	// Implementing singleton so there is only one initialization of the CryptoManager
	public static synchronized JSSEncryptionHandler getInstance(String nssDatabasesLocation, char [] keyChar) throws Exception {

		if (instance == null) {
			instance = new JSSEncryptionHandler(nssDatabasesLocation, keyChar);
		}

		return instance;
	}

	private JSSEncryptionHandler(String nssDatabasesLocation, char [] keyChar) throws Exception {

		// initialize the CryptoManager with the given directory
		// force CryptoManager to run in FIPS mode
		values = new InitializationValues(nssDatabasesLocation);
		values.fipsMode = InitializationValues.FIPSMode.ENABLED;

		// if CryptoManager is already initialized, pass
		try {
			CryptoManager.initialize(values);
		} catch (AlreadyInitializedException e) {
		}

		// set the algorithm to AES; the Decryptor reads the AES-256-CBC identifier as the padded variant
		this.encAlg = EncryptionAlgorithm.AES_256_CBC_PAD;
		this.keyGenAlg = KeyGenAlgorithm.AES;

		// get instance of cm and the token that we will store the keys into
		this.cm = CryptoManager.getInstance();
		ksToken = cm.getInternalKeyStorageToken();

		// this is the password that will be used to get the keys
		key = new Password(keyChar);
		// The same password object unlocks the token at login and answers any password prompt from
		// the CryptoManager.
		cm.setPasswordCallback(key);

		// set the password; if it is already set, pass
		try {
			ksToken.initPassword(key, key);
		} catch (AlreadyInitializedException e) {
		}
	}

	// one call at a time, as each logs the shared token in and out
	public synchronized String encryptAES256(String valueToEncrypt) throws Exception {

		// log in to the key storage token
		ksToken.login(key);

		// Create a KeyManager - this is used to create the key with which the text will be encrypted
		KeyManager km = new KeyManager(ksToken);

		// generate a key and then get its ID to be used to encrypt the value
		byte[] keyID = km.generateKey(keyGenAlg, 32);

		// Create an encryptor object - initialize it with the generated key and algorithm(AES)
		Encryptor encryptor = new Encryptor(ksToken, keyID, encAlg);

		// convert the text to a byte array and encrypt it
		byte[] encryptedValue = encryptor.encrypt(valueToEncrypt.getBytes("UTF-8"));

		ksToken.logout();

		// make the encrypted text readable for transport/ storing
		return Base64.getEncoder().encodeToString(encryptedValue);
	}

	public synchronized String decryptAES256(String valueToDecrypt) throws Exception {

		// log in to the key storage token
		ksToken.login(key);

		// Create a decryptor object for the key storage token
		Decryptor decryptor = new Decryptor(ksToken);

		// convert the encrypted string to a byte array and decrypt it
		byte[] decodedValue = Base64.getMimeDecoder().decode(valueToDecrypt);
		// The decoded bytes are the Encryptor output, and the plaintext is read back as UTF-8,
		// matching encryptAES256.
		byte[] decryptedValue = decryptor.decrypt(decodedValue);

		ksToken.logout();

		// return the decrypted text as a string
		return new String(decryptedValue, "UTF-8");
	}

}
