/*
 * Holds the shared logger name and creates that logger when the class initializes.
 */
package com.lanvatix.wmutil;

import com.lanvatix.wmutil.log.WMLoggers;

public final class ApplicationConfiguration {
	public static final String LOGGER_NAME = "lanvatix.wmutil";

	static {
		WMLoggers.createLogger(LOGGER_NAME);
	}
}
