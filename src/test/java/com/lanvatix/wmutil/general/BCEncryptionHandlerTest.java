/*
 * Tests the Bouncy Castle FIPS encryption handler, which uses AES in CBC mode with PBKDF2 key
 * derivation: a round trip with a fresh initialization vector each time, and refusal of short
 * passwords and null text.
 */
package com.lanvatix.wmutil.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bouncycastle.crypto.fips.FipsUnapprovedOperationError;
import org.junit.jupiter.api.Test;

public class BCEncryptionHandlerTest {

	private static BCEncryptionHandler handler(String password, String salt) {
		// The arguments are the cipher transformation, the key-derivation algorithm, the key
		// algorithm, the key length 256, the password and the salt; only the last two vary between
		// tests.
		return new BCEncryptionHandler("AES/CBC/PKCS5Padding", "PBKDF2WithHmacSHA256", "AES", 256, password, salt);
	}

	@Test
	public void encryptsAndDecryptsWithANewInitialVectorEachTime() throws Exception {
		BCEncryptionHandler handler = handler("a-password-of-22-chars", "0123456789abcdef");
		String encrypted = handler.encrypt("secret text");
		// Encrypting the same text twice must give different output, which holds when each call
		// draws its own initialization vector.
		assertNotEquals(encrypted, handler.encrypt("secret text"));
		assertEquals("secret text", handler.decrypt(encrypted));
	}

	@Test
	public void refusesShortPasswordsAndNullText() {
		// The short password is refused only when encrypt runs, with the FIPS module's
		// unapproved-operation error.
		assertThrows(FipsUnapprovedOperationError.class, () -> handler("short", "salt").encrypt("text"));
		BCEncryptionHandler handler = handler("a-password-of-22-chars", "0123456789abcdef");
		assertThrows(Exception.class, () -> handler.encrypt(null));
		assertThrows(Exception.class, () -> handler.decrypt(null));
	}
}
