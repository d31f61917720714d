/*
 * Checked, message-only exception; login throws it when no command prompt appears.
 */
package org.obvelin.exceptions;

public class TelnetLoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelnetLoginException(String message) {
		super(message);
	}

}
