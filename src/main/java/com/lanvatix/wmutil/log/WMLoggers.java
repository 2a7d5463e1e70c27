/*
 * Holds a shared static SLF4J logger plus helpers that turn exceptions into text for logging.
 * createLogger(String) must run before logError, which writes through that shared field.
 */
package com.lanvatix.wmutil.log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMLoggers {

	public static Logger log;

	public static void createLogger(String loggerName) {

		try {

			// If null get the logger with the given name
			if (log == null) {
				// Only the first call sets the logger; later calls with another name keep the
				// earlier one.
				log = LoggerFactory.getLogger(loggerName);
			}

			// If null bootstrap with root logger
			if (log == null) {
				log = LoggerFactory.getLogger("ROOT");
			}

		} catch (Exception ex) {
			System.out.println("Could not configure the logger");
			ex.printStackTrace();
		}
	}

	public static Logger createLogger(String log4jFilePath, String loggerName) {

		try {
			// The property names a Log4j 2 configuration file and takes effect only if set before
			// Log4j initializes.
			System.setProperty("log4j.configurationFile", log4jFilePath);
			return LoggerFactory.getLogger(loggerName);
		} catch (Exception ex) {
			System.err.println(
					"Could not configure logger " + loggerName + "\n");
			ex.printStackTrace();
		}

		return null;
	}

	public static String returnStackTraceAsString(Exception ex) {

		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			sw.flush();
			return sw.toString();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	public static String getRootExceptionMessage(Throwable e) {
		if (e == null) {
			return null;
		}

		// Follows the cause chain to the innermost throwable and returns its message, which may be
		// null.
		if (e.getCause() != null) {
			return getRootExceptionMessage(e.getCause());
		} else {
			return e.getMessage();
		}
	}
	
	public static void logError(String message, Exception e){
		
		String sanitizedMessage = message.replace("\"","\\\"");
		String sanitizedThrowable = returnStackTraceAsString(e).replace("\"","\\\"");
		
		log.error(sanitizedMessage + " " + sanitizedThrowable);
	}

}
