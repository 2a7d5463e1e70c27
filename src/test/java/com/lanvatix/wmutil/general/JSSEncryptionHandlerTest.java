/*
 * Tests the NSS-backed AES-256 handler: round trips for short text and for text longer than two
 * 16-byte AES blocks, rejection of input it never encrypted, and use of one handler instance from
 * two threads at once. The JUnit temp directory serves as the NSS database location passed to
 * getInstance.
 */
package com.lanvatix.wmutil.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JSSEncryptionHandlerTest {

	@TempDir
	Path nssDatabase;

	@Test
	public void encryptsAndDecryptsThroughAnNssDatabaseInFipsMode() throws Exception {
		JSSEncryptionHandler handler = JSSEncryptionHandler.getInstance(nssDatabase.toString(), "Secr3t-Passw0rd!".toCharArray());
		String longText = "a text that is longer than two blocks of the AES cipher";
		assertEquals("short", handler.decryptAES256(handler.encryptAES256("short")));
		assertEquals(longText, handler.decryptAES256(handler.encryptAES256(longText)));
		// Any string the handler did not produce must make decrypt throw.
		assertThrows(Exception.class, () -> handler.decryptAES256("bm90IGVuY3J5cHRlZA=="));

		String encrypted = handler.encryptAES256("shared");
		ExecutorService threads = Executors.newFixedThreadPool(2);
		try {
			// Returning null makes each lambda a Callable that runs 50 calls. get rethrows any
			// assertion failure or exception from either thread, wrapped in ExecutionException, so
			// a fault under concurrent use fails the test.
			Future<?> encrypting = threads.submit(() -> { for (int i = 0; i < 50; i++) handler.encryptAES256("text"); return null; });
			Future<?> decrypting = threads.submit(() -> { for (int i = 0; i < 50; i++) assertEquals("shared", handler.decryptAES256(encrypted)); return null; });
			encrypting.get();
			decrypting.get();
		} finally {
			threads.shutdown();
		}
	}
}
