/*
 * Tests ScriptsExecutor, which runs shell scripts chosen by name prefix from a folder: plain runs,
 * runs that pass arguments, and failures. Scripts are written to the JUnit temp folder and leave
 * marker files, so the test can see which ones ran. A non-zero exit, a blank prefix or folder, a
 * null configuration path and a missing folder must all fail.
 */
package com.lanvatix.wmutil.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvatix.wmutil.exception.ScriptExecutionException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ScriptsExecutorTest {

	@TempDir
	Path folder;

	private void script(String name, String body) throws Exception {
		// The trailing newline ends the last command line.
		Files.writeString(folder.resolve(name), body + "\n");
	}

	@Test
	public void runsTheScriptsWithThePrefix() throws Exception {
		// head writes 200000 bytes to standard output, more than a pipe buffer usually holds; if
		// that output were not read, the script could block, and the 30-second preemptive timeout
		// would turn that into a failure.
		script("nightly_a.sh", "head -c 200000 /dev/zero\ntouch \"$(dirname \"$0\")/a.out\"");
		script("weekly_b.sh", "touch \"$(dirname \"$0\")/b.out\"");

		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new ScriptsExecutor().runScripts("nightly", folder.toString(), false));

		assertTrue(Files.exists(folder.resolve("a.out")));
		// Only the nightly prefix matches, so weekly_b.sh never runs.
		assertFalse(Files.exists(folder.resolve("b.out")));
		assertThrows(IOException.class, () -> new ScriptsExecutor().runScripts("nightly", folder.resolve("missing").toString(), false));
	}

	@Test
	public void runsTheDeviceScriptsWithTheirArguments() throws Exception {
		// The script writes its first three arguments; the expected text shows they are the prefix
		// dev1, the configuration path and the number.
		script("dev1_report.sh", "head -c 200000 /dev/zero\necho \"$1 $2 $3\" > \"$(dirname \"$0\")/dev1.out\"");
		// dev2_report.sh would fail, but its name does not start with dev1, so the run still
		// succeeds.
		script("dev2_report.sh", "exit 1");

		assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> new ScriptsExecutor().runScripts("dev1", folder.toString(), "/etc/device.xml", false, false, 3));

		assertEquals("dev1 /etc/device.xml 3\n", Files.readString(folder.resolve("dev1.out")));
	}

	@Test
	public void failsOnANonZeroExitOrABlankArgument() throws Exception {
		script("dev2_report.sh", "echo starting\necho disk full\nexit 4");
		ScriptsExecutor executor = new ScriptsExecutor();

		ScriptExecutionException failure = assertThrows(ScriptExecutionException.class,
				() -> executor.runScripts("dev2", folder.toString(), "config.xml", false, true, 0));
		// The message must carry both the exit value and the script's output, here the disk full
		// line.
		assertTrue(failure.getMessage().contains("exit value 4"), failure.getMessage());
		assertTrue(failure.getMessage().contains("disk full"), failure.getMessage());

		// A blank prefix, an empty folder and a null configuration path are refused with the same
		// checked exception.
		assertThrows(ScriptExecutionException.class, () -> executor.runScripts(" ", folder.toString(), "config.xml", false, true, 0));
		assertThrows(ScriptExecutionException.class, () -> executor.runScripts("dev2", "", "config.xml", false, true, 0));
		assertThrows(ScriptExecutionException.class, () -> executor.runScripts("dev2", folder.toString(), null, false, true, 0));
	}
}
