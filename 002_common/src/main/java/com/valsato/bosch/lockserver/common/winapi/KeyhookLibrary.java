/*
 * Declares the functions JNA binds from the keyhook native library; KeyhookNativeInterface loads
 * it and maps input event codes to Windows message values before passing them to the two Allow
 * calls.
 */
package com.valsato.bosch.lockserver.common.winapi;

import com.sun.jna.Library;
import com.sun.jna.platform.win32.WinDef;

@SuppressWarnings({"squid:S2171", "squid:S100"})
public interface KeyhookLibrary extends Library {

    @SuppressWarnings("squid:S1448")
    boolean LockInput(boolean block);

    @SuppressWarnings("squid:S1448")
    boolean IsBlocked();

    @SuppressWarnings("squid:S1448")
    void AllowKeyboardEvent(WinDef.DWORD keyboardMessage);

    @SuppressWarnings("squid:S1448")
    void AllowMouseEvent(WinDef.DWORD mouseMessage);
}
