/*
 * Checks WMLoggers against a real log4j2 XML configuration written into a JUnit temporary folder.
 * A logger built from that file, and logError after ApplicationConfiguration is loaded, are both
 * expected to write to the same log file. The second test checks cause-chain helpers on a nested
 * exception.
 */
package com.lanvatix.wmutil.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvatix.wmutil.ApplicationConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WMLoggersTest {

	@TempDir
	Path folder;

	@Test
	public void logsThroughAConfiguredLogger() throws Exception {
		Path logFile = folder.resolve("wmutil.log");
		// The "%c %m%n" pattern writes the logger name, a space and the message, so the assertions
		// below can match "custom configured line".
		Path config = Files.writeString(folder.resolve("log4j2.xml"), "<Configuration><Appenders>"
				+ "<File name=\"file\" fileName=\"" + logFile + "\"><PatternLayout pattern=\"%c %m%n\"/></File>"
				+ "</Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"file\"/></Root></Loggers></Configuration>");

		WMLoggers.createLogger(config.toString(), "custom").info("configured line");
		// Loading and initialising ApplicationConfiguration happens before logError, whose line is
		// expected under ApplicationConfiguration.LOGGER_NAME.
		Class.forName(ApplicationConfiguration.class.getName());
		WMLoggers.logError("say \"hi\"", new Exception("boom"));

		String logged = Files.readString(logFile);
		assertTrue(logged.contains("custom configured line"), logged);
		// The expected text puts a backslash before each double quote and appends the exception's
		// toString, so logError is expected to escape quotes in the message.
		assertTrue(logged.contains(ApplicationConfiguration.LOGGER_NAME + " say \\\"hi\\\" java.lang.Exception: boom"), logged);
	}

	@Test
	public void findsTheRootCause() {
		// Three levels deep: "root" is expected rather than "outer", so the lookup must follow
		// getCause to the innermost exception.
		Exception error = new Exception("outer", new RuntimeException("middle", new IllegalStateException("root")));
		assertEquals("root", WMLoggers.getRootExceptionMessage(error));
		assertTrue(WMLoggers.returnStackTraceAsString(error).contains("Caused by: java.lang.IllegalStateException: root"));
	}
}
