/*
 * Checked exception thrown when a script fails to run or finishes with a non-zero exit value.
 */
package com.lanvatix.wmutil.exception;

public class ScriptExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScriptExecutionException(String errorMsg, Exception e) {

		super(errorMsg, e);
	}

}
