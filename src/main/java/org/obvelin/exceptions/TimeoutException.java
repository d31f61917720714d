/*
 * Checked, message-only exception; login throws it when an awaited prompt never comes.
 */
package org.obvelin.exceptions;

public class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}

}
