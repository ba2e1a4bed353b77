package com.valsato.bosch.plugin.unitoken.apiwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TokenApiAccessManagerTest {

    /** A token whose slot id takes the given time to read on the accessor thread, as a slow native call would. */
    private static Token slowToken(TokenApiAccessManager api, long slotId, long millis) {
        return new Token(api, slotId) {
            @Override
            long getSlotId() {
                long end = System.nanoTime() + millis * 1_000_000;
                while (System.nanoTime() < end) {
                    Thread.onSpinWait();
                }
                return super.getSlotId();
            }
        };
    }

    @Test
    void aTimedOutCallLeavesNothingForTheNextOne() throws Exception {
        TokenApiAccessManager api = new TokenApiAccessManager();
        try {
            api.initialize();
        } catch (TokenApiException alreadyInitialized) {
            // the library is initialized once per process
        }
        // Slot 99 holds no token. Its error comes half a second after the timeout, while the next open runs.
        TokenApiException timeout = assertThrows(TokenApiException.class, () -> slowToken(api, 99, 5500).open());
        assertEquals("Timeout while accessing dongle DLL!", timeout.getMessage());
        Token token = slowToken(api, api.getTokenList().getSlotIdList()[0], 1000);
        token.open();
        token.close();
    }
}
