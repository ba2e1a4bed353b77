/*
 * Checked failure for registry lookup and connection in ServiceConnection, optionally wrapping the
 * underlying RMI exception.
 */
package com.valsato.bosch.lockserver.common;

public class ServiceConnectionException extends Exception {
	private static final long serialVersionUID = -944066469268679973L;

	public ServiceConnectionException(String message, Exception cause) {
		super(message, cause);
	}

	public ServiceConnectionException(String message) {
		super(message);
	}

}
