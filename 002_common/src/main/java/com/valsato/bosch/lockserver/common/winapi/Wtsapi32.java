/*
 * Stdcall mapping of WTSQueryUserToken, which NativeInterface calls to get the user token of a
 * given session.
 */
package com.valsato.bosch.lockserver.common.winapi;

import com.sun.jna.NativeLong;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;

public interface Wtsapi32 extends StdCallLibrary {
	
	@SuppressWarnings({"squid:S1448", "squid:S100"})
	boolean WTSQueryUserToken(NativeLong SessionId, WinNT.HANDLEByReference phToken);
}
