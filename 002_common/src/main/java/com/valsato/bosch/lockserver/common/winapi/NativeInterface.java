/*
 * Starts a program in the active console session under a copy of the calling process's own token.
 * launchProcessInUserSession reads the console and current session ids, opens this process's
 * token, duplicates it as a primary token, rewrites the copy's session id to the console session
 * and passes it to CreateProcessAsUser. Each boolean Windows result goes through checkAPIError,
 * which turns a failure into a WindowsAPIException carrying GetLastError's code and the system
 * message text. The three native bindings are either loaded by the no-argument constructor or
 * injected.
 */
package com.valsato.bosch.lockserver.common.winapi;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge to the WinAPI interface to start processes in certain session
 *
 */
public class NativeInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(NativeInterface.class);

	private final CustomKernel32 kernel32;
	private final Wtsapi32 wtsapi32;
	private final CustomAdvapi32 advapi32;

	public NativeInterface(CustomKernel32 kernel32, Wtsapi32 wtsapi32, CustomAdvapi32 advapi32) {
		this.kernel32 = kernel32;
		this.wtsapi32 = wtsapi32;
		this.advapi32 = advapi32;
	}

	public NativeInterface() {
		this.kernel32 = Native.loadLibrary("kernel32", CustomKernel32.class, W32APIOptions.UNICODE_OPTIONS);
		this.wtsapi32 = Native.loadLibrary("Wtsapi32", Wtsapi32.class, W32APIOptions.UNICODE_OPTIONS);
		this.advapi32 = Native.loadLibrary("Advapi32", CustomAdvapi32.class, W32APIOptions.UNICODE_OPTIONS);
	}

	/**
	 * Passes GetCurrentProcessId to ProcessIdToSessionId; the out-parameter is read only after
	 * checkAPIError has passed.
	 */
	protected WinDef.DWORD getCurrentSessionId() throws WindowsAPIException {
		final WinDef.DWORD processId = new WinDef.DWORD(this.kernel32.GetCurrentProcessId());
		final WinDef.DWORDByReference pSessionId = new WinDef.DWORDByReference();

		checkAPIError(this.kernel32.ProcessIdToSessionId(processId, pSessionId));
		return pSessionId.getValue();
	}

	/**
	 * The DWORD session id is narrowed through intValue into a NativeLong; the returned token
	 * handle is open and the caller must close it.
	 */
	protected WinNT.HANDLE getUserToken(WinDef.DWORD sessionId) throws WindowsAPIException {
		LOGGER.debug("getUserToken for session {}", sessionId);

		final WinNT.HANDLEByReference result = new WinNT.HANDLEByReference();

		checkAPIError(this.wtsapi32.WTSQueryUserToken(new NativeLong(sessionId.intValue()), result));

		LOGGER.debug("returned token is {}", result.getValue());

		return result.getValue();
	}

	/**
	 * Static, so it uses CustomKernel32.INSTANCE, not the injected kernel32. With
	 * FORMAT_MESSAGE_ALLOCATE_BUFFER the system allocates the text and stores its pointer in
	 * buffer; a zero return throws LastErrorException. The wide string is copied out before
	 * LocalFree releases the buffer, and trim drops trailing whitespace.
	 */
	public static String formatMessage(int messageId) {
		PointerByReference buffer = new PointerByReference();

        if (0 == CustomKernel32.INSTANCE.FormatMessage(
                WinBase.FORMAT_MESSAGE_ALLOCATE_BUFFER | WinBase.FORMAT_MESSAGE_FROM_SYSTEM | WinBase.FORMAT_MESSAGE_IGNORE_INSERTS,
                null,
                messageId,
                0,
                buffer,
                0,
                null))         {
            throw new LastErrorException(CustomKernel32.INSTANCE.GetLastError());
        }

        String result = buffer.getValue().getWideString(0);
        CustomKernel32.INSTANCE.LocalFree(buffer.getValue());
        return result.trim();
	}
	
	/**
	 * GetLastError is read first, before formatMessage makes further native calls that could
	 * overwrite the stored error.
	 */
	protected void checkAPIError(boolean returnCode) throws WindowsAPIException {
		if (!returnCode) {
			int errorCode = this.kernel32.GetLastError();

			LOGGER.debug("Windows Error Code {}", errorCode);
			
			throw new WindowsAPIException(errorCode, formatMessage(errorCode));
		}
	}

	/**
	 * The token is opened with TOKEN_ALL_ACCESS and returned open; the caller must close it.
	 */
	protected WinNT.HANDLE getCurrentProcessToken() throws WindowsAPIException {
		WinNT.HANDLE ourProcessHandle = this.kernel32.GetCurrentProcess();

		try {
			LOGGER.debug("Process Handle is {}", ourProcessHandle);

			WinNT.HANDLEByReference ourToken = new WinNT.HANDLEByReference();

			checkAPIError(this.advapi32.OpenProcessToken(ourProcessHandle, WinNT.TOKEN_ALL_ACCESS, ourToken));

			return ourToken.getValue();
		} finally {
			this.kernel32.CloseHandle(ourProcessHandle);
		}
	}

	/**
	 * process is the whole command line. The process token is closed in the first finally whether
	 * or not duplication succeeds, and the duplicate in the second.
	 */
	public void launchProcessInUserSession(String process) throws WindowsAPIException {
		final WinDef.DWORD interactiveSessionId = this.kernel32.WTSGetActiveConsoleSessionId();
		final WinDef.DWORD serviceSessionId = getCurrentSessionId();
		final WinNT.HANDLEByReference pExecutionToken = new WinNT.HANDLEByReference();
		// Opened before the try, so if this throws there is nothing yet to close.
		final WinNT.HANDLE currentProcessToken = getCurrentProcessToken();

		try {
			// This token is only logged and closed, but a failed query still throws here and
			// aborts the launch before any duplication.
			WinNT.HANDLE interactiveUserToken = getUserToken(interactiveSessionId);

			LOGGER.debug("Interactive Session ID: {}", interactiveSessionId.longValue());
			LOGGER.debug("Service Session ID: {}", serviceSessionId.longValue());
			LOGGER.debug("Current Process Token: {}", currentProcessToken);
			LOGGER.debug("Interactive User Token: {}", interactiveUserToken);
			this.kernel32.CloseHandle(interactiveUserToken);

			// CreateProcessAsUser needs a primary token, and changing the session on a copy leaves
			// this process's own token untouched.
			checkAPIError(this.advapi32.DuplicateTokenEx(currentProcessToken, WinNT.TOKEN_ALL_ACCESS, null,
					WinNT.SECURITY_IMPERSONATION_LEVEL.SecurityImpersonation, WinNT.TOKEN_TYPE.TokenPrimary,
					pExecutionToken));
		} finally {
			this.kernel32.CloseHandle(currentProcessToken);
		}

		final WinNT.HANDLE executionToken = pExecutionToken.getValue();

		try {
			// Moves the copy into the console session, so with the service in session 0 and the
			// console in session 1 the program starts in session 1; the length is a DWORD's 4
			// bytes.
			checkAPIError(this.advapi32.SetTokenInformation(executionToken, WinNT.TOKEN_INFORMATION_CLASS.TokenSessionId,
					new IntByReference(interactiveSessionId.intValue()), WinDef.DWORD.SIZE));
			LOGGER.debug("Set token session to {}", interactiveSessionId);

			LOGGER.debug("Executing {}", process);

			WinBase.STARTUPINFO si = new WinBase.STARTUPINFO();
			WinBase.PROCESS_INFORMATION processInfo = new WinBase.PROCESS_INFORMATION();

			// The started process gets no console.
			// With a null application name, the first token of the command line names the
			// executable.
			checkAPIError(this.advapi32.CreateProcessAsUser(executionToken, null, process, null, null, false, WinBase.DETACHED_PROCESS, null, null, si, processInfo));

			LOGGER.debug("Execution done. Process ID is {}", processInfo.dwProcessId);
			// Both returned handles are closed at once; this does not stop the started process,
			// whose id is only logged.
			this.kernel32.CloseHandle(processInfo.hProcess);
			this.kernel32.CloseHandle(processInfo.hThread);
		} finally {
			this.kernel32.CloseHandle(executionToken);
		}
	}
}
