/*
 * Checked exception carrying a Windows error code; NativeInterface passes GetLastError's code and
 * its system message, and both constructors put the code into the exception message.
 */
package com.valsato.bosch.lockserver.common.winapi;

public class WindowsAPIException extends Exception {

	private static final long serialVersionUID = 2747165809809093082L;
	private final int code;

	public WindowsAPIException(int code) {
		super("Windows API returned code " + code);
		this.code = code;
	}
	public WindowsAPIException(int code, String msg) {
		super("Windows API returned code " + code + ": '" + msg + "'");
		this.code = code;
	}

	public int getErrorCode() {
		return this.code;
	}
}
