/*
 * Adds to the JNA Advapi32 mapping a SetTokenInformation that takes its value as an
 * IntByReference, which NativeInterface uses to set a duplicated token's session id.
 */
package com.valsato.bosch.lockserver.common.winapi;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

@SuppressWarnings("squid:S100")
public interface CustomAdvapi32 extends Advapi32 {

    @SuppressWarnings("squid:S1448")
	boolean SetTokenInformation(WinNT.HANDLE TokenHandle, int TokenInformationClass, IntByReference TokenInformation, int TokenInformationLength);
}
