/*
 * Checks that KeyhookNativeInterface turns the event codes it receives into Windows keyboard and
 * mouse message numbers for a KeyhookLibrary, and rejects unknown codes before any library call. A
 * second test drives the lock state through the library chosen by the no-argument constructor.
 */
package com.valsato.bosch.lockserver.common.winapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.platform.win32.WinDef;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyhookNativeInterfaceTest {

	/**
	 * Records each library call as its kind and the hex message number.
	 */
	private final List<String> calls = new ArrayList<>();

	private final KeyhookLibrary recorder = new KeyhookLibrary() {
		@Override
		public boolean LockInput(boolean block) {
			return true;
		}

		@Override
		public boolean IsBlocked() {
			return false;
		}

		@Override
		public void AllowKeyboardEvent(WinDef.DWORD keyboardMessage) {
			calls.add("key " + Integer.toHexString(keyboardMessage.intValue()));
		}

		@Override
		public void AllowMouseEvent(WinDef.DWORD mouseMessage) {
			calls.add("mouse " + Integer.toHexString(mouseMessage.intValue()));
		}
	};

	@Test
	void eventsAreTranslatedToWindowsMessages() {
		KeyhookNativeInterface keyhook = new KeyhookNativeInterface(recorder);
		// Keys 0x191 and 0x192 become 0x100 and 0x101 (key down, key up). 0x1F7 becomes 0x200 and
		// 0x1FB becomes 0x20A. Press and release 0x1F5 and 0x1F6 map buttons 1, 2 and 3 to the
		// left, middle and right button messages.
		keyhook.allowKeyEvent(0x191);
		keyhook.allowKeyEvent(0x192);
		keyhook.allowMouseInput(0x1F7, 0);
		keyhook.allowMouseInput(0x1FB, 0);
		for (int button = 1; button <= 3; button++) {
			keyhook.allowMouseInput(0x1F5, button);
			keyhook.allowMouseInput(0x1F6, button);
		}
		assertEquals(List.of("key 100", "key 101", "mouse 200", "mouse 20a", "mouse 201", "mouse 202",
				"mouse 207", "mouse 208", "mouse 204", "mouse 205"), calls);

		// Each invalid code throws IllegalArgumentException, and the count stays at 10, so nothing
		// reaches the library.
		assertThrows(IllegalArgumentException.class, () -> keyhook.allowKeyEvent(0x190));
		assertThrows(IllegalArgumentException.class, () -> keyhook.allowMouseInput(0x1F5, 4));
		assertThrows(IllegalArgumentException.class, () -> keyhook.allowMouseInput(0x1F0, 1));
		assertEquals(10, calls.size());
	}

	@Test
	void lockStateGoesThroughTheKeyhookLibrary() {
		// The library used here must report back the lock state it was given.
		KeyhookNativeInterface keyhook = new KeyhookNativeInterface();
		assertTrue(keyhook.blockInput(true));
		assertTrue(keyhook.isInputBlocked());
		keyhook.blockInput(false);
		assertFalse(keyhook.isInputBlocked());
	}
}
