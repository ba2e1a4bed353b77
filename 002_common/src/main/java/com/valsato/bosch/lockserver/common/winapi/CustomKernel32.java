/*
 * Adds to the JNA Kernel32 mapping the two session-id calls NativeInterface uses to find the
 * active console session and its own process's session.
 */
package com.valsato.bosch.lockserver.common.winapi;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;

@SuppressWarnings("squid:S100")
public interface CustomKernel32 extends Kernel32 {
	
	@SuppressWarnings("squid:S1448")
	WinDef.DWORD WTSGetActiveConsoleSessionId();

	@SuppressWarnings("squid:S1448")
	boolean ProcessIdToSessionId(WinDef.DWORD processId, WinDef.DWORDByReference pSessionId);
}
