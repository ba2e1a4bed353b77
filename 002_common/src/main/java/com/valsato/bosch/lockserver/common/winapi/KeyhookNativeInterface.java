/*
 * Wraps the keyhook native library so callers can block or unblock input, ask whether it is
 * blocked, and let single keyboard or mouse events through. The no-argument constructor loads the
 * library, picking the 32- or 64-bit build from os.arch and falling back to the other; the second
 * constructor takes any KeyhookLibrary, such as a test double. allowKeyEvent and allowMouseInput
 * translate event codes to Windows message values and reject anything unmapped before the library
 * is called.
 */
package com.valsato.bosch.lockserver.common.winapi;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge to the keyhook library
 *
 */
public class KeyhookNativeInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(KeyhookNativeInterface.class);

	private final KeyhookLibrary keyhookLibrary;

	private static final String KEYBOARD_LOCK_LIB_32 = "keyhook32";
	private static final String KEYBOARD_LOCK_LIB_64 = "keyhook64";

	/**
	 * Throws IllegalStateException when neither build loads, so an instance built this way never
	 * holds a null library.
	 */
	public KeyhookNativeInterface() {
		this.keyhookLibrary = loadKeyboardLockLibrary();
	}

	public KeyhookNativeInterface(KeyhookLibrary keyhookLibrary) {
		this.keyhookLibrary = keyhookLibrary;
	}

	/**
	 * Only the two codes below are accepted, each mapped to its Windows message and passed as a
	 * DWORD; for example 0x192 becomes 0x101. Any other code throws before the library is touched.
	 */
	public void allowKeyEvent(int keyEventCode) {
		switch (keyEventCode) {
		case 0x191: // KeyDown
			keyEventCode = 0x100; // WM_KEYDOWN
			break;
		case 0x192: // KeyUp
			keyEventCode = 0x101; // WM_KEYUP
			break;
		default:
			throw new IllegalArgumentException("Unsupported key event type " + keyEventCode);
		}

		LOGGER.debug("keyhookLibrary.AllowKeyboardEvent({})", keyEventCode);
		keyhookLibrary.AllowKeyboardEvent(new WinDef.DWORD(keyEventCode));
	}

	/**
	 * mouseButton matters only for press and release codes, where 1, 2 and 3 select left, middle
	 * and right; move and wheel ignore it. A press with button 4, or any unlisted code, throws
	 * with the unchanged code.
	 */
	public void allowMouseInput(int mouseEventCode, int mouseButton) {
		if (mouseEventCode == 0x1F7) { // MouseMoved
			mouseEventCode = 0x200; // WM_MOUSEMOVE
		} else if (mouseEventCode == 0x1FB) { // WheelRotated
			mouseEventCode = 0x20A; // WM_MOUSEWHEEL
		} else if (mouseEventCode == 0x1F5 && mouseButton == 1) {
			// LeftButtonDown
			mouseEventCode = 0x201; // WM_LBUTTONDOWN
		} else if (mouseEventCode == 0x1F5 && mouseButton == 2) {
			// MiddleButtonDown
			mouseEventCode = 0x207; // WM_MBUTTONDOWN
		} else if (mouseEventCode == 0x1F5 && mouseButton == 3) {
			// RightButtonDown
			mouseEventCode = 0x204; // WM_RBUTTONDOWN
		} else if (mouseEventCode == 0x1F6 && mouseButton == 1) {
			// LeftButtonUp
			mouseEventCode = 0x202; // WM_LBUTTONUP
		} else if (mouseEventCode == 0x1F6 && mouseButton == 2) {
			// MiddleButtonUp
			mouseEventCode = 0x208; // WM_MBUTTONUP
		} else if (mouseEventCode == 0x1F6 && mouseButton == 3) {
			// RightButtonUp
			mouseEventCode = 0x205; // WM_RBUTTONUP
		} else {
			throw new IllegalArgumentException("Unsupported mouse event type " + mouseEventCode);
		}

		LOGGER.debug("keyhookLibrary.AllowMouseEvent({})", mouseEventCode);
		keyhookLibrary.AllowMouseEvent(new WinDef.DWORD(mouseEventCode));
	}

	/**
	 * Passes false to unblock; returns whatever LockInput reports.
	 */
	public boolean blockInput(boolean block) {
		LOGGER.debug("Calling keylock library to {}...", block ? "block" : "unblock");

		boolean result = keyhookLibrary.LockInput(block);
		
		LOGGER.debug("{} by keyboard library: {}", block ? "Blocked" : "Unblocked", result);
		return result;
	}

	public boolean isInputBlocked() {
		boolean locked = keyhookLibrary.IsBlocked();

		LOGGER.debug("Is input locked={}", locked);
		return locked;
	}

	private static KeyhookLibrary loadKeyboardLockLibrary() {
		LOGGER.debug("Loading keylock library...");

		String osArch = System.getProperty("os.arch");
		String libraryName;
		String alternateLibraryName;

		// A null os.arch, or one ending in 64 such as amd64, tries the 64-bit build first; x86
		// tries the 32-bit build first.
		if (osArch != null && !osArch.endsWith("64")) {
			libraryName = KEYBOARD_LOCK_LIB_32;
			alternateLibraryName = KEYBOARD_LOCK_LIB_64;
		} else {
			libraryName = KEYBOARD_LOCK_LIB_64;
			alternateLibraryName = KEYBOARD_LOCK_LIB_32;
		}

		KeyhookLibrary library = loadLibrary(libraryName, KeyhookLibrary.class, W32APIOptions.UNICODE_OPTIONS);

		if (library == null) {
			library = loadLibrary(alternateLibraryName, KeyhookLibrary.class, W32APIOptions.UNICODE_OPTIONS);
		}

		if (library == null) {
			throw new IllegalStateException("Failed to load input lock library");
		}
		return library;
	}

	/**
	 * Returns null instead of throwing on any Exception or link error, so the caller can try the
	 * other build; the cause is only logged at debug level.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T> T loadLibrary(String libraryName, Class<T> interfaceClass, Map options) {
		try {
			LOGGER.debug("Load library {}, interface={}, options={}", libraryName, interfaceClass, options);
			T library = (T) Native.loadLibrary(libraryName, interfaceClass, options);
			LOGGER.debug("Library {} loaded", libraryName);

			return library;
		} catch (UnsatisfiedLinkError | Exception exception) {
			LOGGER.debug("Failed to load library {}", libraryName, exception);
			// The caller then tries the other library.
			return null;
		}
	}
}
