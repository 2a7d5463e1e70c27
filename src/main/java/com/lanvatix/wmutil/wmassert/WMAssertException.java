/*
 * Checked exception that WMAssert throws when a comparison fails or cannot run.
 */
package com.lanvatix.wmutil.wmassert;

public class WMAssertException extends Exception {

	private static final long serialVersionUID = 1L;

	public WMAssertException(String msg) {
		super(msg);
	}

	public WMAssertException(String msg, Exception e) {
		super(msg, e);
	}
}
