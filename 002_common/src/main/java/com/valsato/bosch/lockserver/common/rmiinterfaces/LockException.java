/*
 * Checked exception for failed lock operations, built from a message and a cause.
 */
package com.valsato.bosch.lockserver.common.rmiinterfaces;

public class LockException extends Exception {

	private static final long serialVersionUID = 5890006655237716024L;

	public LockException(String message, Throwable cause) {
		super(message, cause);
	}

}
