/*
 * Drives the local token plug-in through the calls a host makes, checks how error codes become
 * messages, and works the Token wrapper directly against the access manager. The native token
 * object's plugged flag is static and shared by every test, so plugIn sets it again after each
 * one.
 */
package com.valsato.bosch.plugin.unitoken;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import UniTokenPRO.UniTokenPROObj;

import com.valsato.bosch.plugin.unitoken.apiwrapper.AesKey;
import com.valsato.bosch.plugin.unitoken.apiwrapper.Token;
import com.valsato.bosch.plugin.unitoken.apiwrapper.TokenApiAccessManager;
import com.valsato.bosch.plugin.unitoken.apiwrapper.TokenApiException;
import com.valsato.dart2.framework.plugins.exceptions.TokenInitializationException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TokenPluginLocalTest {

    /**
     * Exactly sixteen ASCII bytes, one AES block; the Token test below shows that a 15-byte block
     * is refused.
     */
    private static final byte[] PLAIN = "sixteen byte blk".getBytes();

    @AfterEach
    void plugIn() {
        UniTokenPROObj.setPlugged(true);
    }

    @Test
    void pluginWorksWithTheDongleAsItsHostCallsIt() throws Exception {
        TokenPluginLocal plugin = new TokenPluginLocal();
        // Before initialize the plug-in reports no dongle, an empty property map and a null id.
        assertFalse(plugin.isDongleAvailable());
        assertEquals(Collections.emptyMap(), plugin.getTokenProperties());
        assertNull(plugin.getId());

        plugin.initialize();
        assertTrue(plugin.isDongleAvailable());
        // The stand-in's keys are none of the known ones, so no user level is found.
        assertEquals(Collections.singletonMap("User level", null), plugin.getTokenProperties());
        // The id must be two or more decimal digits with no leading zero; the id itself is the
        // failure message.
        assertTrue(plugin.getId().matches("[1-9][0-9]+"), plugin.getId());

        // The "key slot" parameter picks the key, so the same block under slots 0 and 1 gives two
        // different 16-byte results, and slot 0 decrypts back to the input.
        byte[] slot0 = (byte[]) plugin.encrypt("aes", PLAIN, Map.of("key slot", 0));
        byte[] slot1 = (byte[]) plugin.encrypt("aes", PLAIN, Map.of("key slot", 1));
        assertEquals(16, slot0.length);
        assertFalse(java.util.Arrays.equals(PLAIN, slot0));
        assertFalse(java.util.Arrays.equals(slot0, slot1));
        assertArrayEquals(PLAIN, (byte[]) plugin.decrypt("aes", slot0, Map.of("key slot", 0)));
        // A missing slot throws IllegalArgumentException and an algorithm other than aes throws
        // UnsupportedOperationException, but slot 9 yields null instead of throwing.
        assertThrows(IllegalArgumentException.class, () -> plugin.encrypt("aes", PLAIN, Map.of()));
        assertThrows(UnsupportedOperationException.class, () -> plugin.decrypt("rsa", slot0, Map.of("key slot", 0)));
        assertNull(plugin.encrypt("aes", PLAIN, Map.of("key slot", 9)));

        plugin.uninitialize();
        assertFalse(plugin.isDongleAvailable());
        assertNull(plugin.encrypt("aes", PLAIN, Map.of("key slot", 0)));
    }

    @Test
    void initializationFailuresAreReported() throws Exception {
        TokenPluginLocal plugin = new TokenPluginLocal();
        UniTokenPROObj.setPlugged(false);
        // With the dongle unplugged, initialize wraps the failure, and its cause carries "No token
        // available".
        TokenInitializationException noToken = assertThrows(TokenInitializationException.class, plugin::initialize);
        assertEquals("No token available", noToken.getCause().getMessage());

        UniTokenPROObj.setPlugged(true);
        plugin.initialize();
        // Unplugging after a good initialize makes uninitialize throw, yet the plug-in still
        // reports no dongle afterwards.
        UniTokenPROObj.setPlugged(false);
        assertThrows(TokenInitializationException.class, plugin::uninitialize);
        assertFalse(plugin.isDongleAvailable());
    }

    @Test
    void errorCodesBecomeMessages() {
        TokenApiException known = TokenApiException.fromCode(0xC0000005L);
        // The message shows only the low part of the code, so 0xC0000005 reads 0x00000005 and
        // 0x51234 reads 0x00001234, while getErrorCode keeps the full value.
        assertEquals("Token API returned error: Not logged on (0x00000005)", known.getMessage());
        assertEquals(0xC0000005L, known.getErrorCode());
        assertEquals("Token API returned error: Unknwon error code (0x00001234)",
                TokenApiException.fromCode(0x51234L).getMessage());
    }

    @Test
    void tokenListsAllKeysAndSurvivesAFailedCall() throws Exception {
        TokenApiAccessManager api = new TokenApiAccessManager();
        try {
            // If initialize throws, only this one error code is accepted; any other error fails
            // the test.
            api.initialize();
        } catch (TokenApiException e) {
            assertEquals(-1073741807L, e.getErrorCode());
        }
        assertEquals("2.3.0", api.getLibraryVersion().toString());
        // The token uses the first listed slot; its hardware id cannot be read before open, and
        // its AES keys cannot be listed before logon.
        Token token = new Token(api, api.getTokenList().getSlotIdList()[0]);
        assertThrows(TokenApiException.class, token::getHardwareId);
        token.open();
        assertThrows(TokenApiException.class, token::getAesKeys);
        token.logon(1, "pin");
        assertTrue(token.getId().startsWith("TOKEN-"));

        List<AesKey> keys = token.getAesKeys();
        assertEquals(api.getAesKeyCount(token), keys.size());

        // A 15-byte block is refused with the generic DLL access message, while a 16-byte block
        // encrypts to 16 bytes.
        TokenApiException wrongLength = assertThrows(TokenApiException.class, () -> keys.get(0).encrypt(new byte[15]));
        assertEquals("Failed to access dongle DLL!", wrongLength.getMessage());
        assertEquals(16, keys.get(0).encrypt(PLAIN).length);
        token.setLedState(true);
        token.logoff();
        token.close();
        // Closing a token that is already closed throws.
        assertThrows(TokenApiException.class, token::close);
    }
}
