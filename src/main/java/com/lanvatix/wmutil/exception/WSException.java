/*
 * Checked exception that carries a message and, optionally, a cause, which may be another
 * WSException.
 */
package com.lanvatix.wmutil.exception;

public class WSException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSException(String errorMsg) {

		super(errorMsg);
	}

	public WSException(String errorMsg, WSException e) {

		super(errorMsg, e);
	}

	public WSException(String errorMsg, Exception e) {

		super(errorMsg, e);
	}

}
