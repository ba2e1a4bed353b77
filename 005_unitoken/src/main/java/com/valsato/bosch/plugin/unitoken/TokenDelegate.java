/*
 * Wraps one hardware token from the token API. initializeLibrary loads the native library,
 * initialize opens the first connected token and logs on, and that token stays in tokenHolder
 * until disconnectFromDongle clears it. Every other operation first checks the holder and throws
 * TokenException when it is empty, so initialize must succeed before getUserLevel, getId, encrypt
 * or decrypt. getUserLevel classifies the token by comparing its AES output with local
 * encryptions, and encrypt and decrypt pass AES work to a key slot the caller chooses.
 */
package com.valsato.bosch.plugin.unitoken;

import com.valsato.bosch.plugin.unitoken.apiwrapper.AbstractKey;
import com.valsato.bosch.plugin.unitoken.apiwrapper.Token;
import com.valsato.bosch.plugin.unitoken.apiwrapper.TokenApiAccessManager;
import com.valsato.bosch.plugin.unitoken.apiwrapper.TokenApiException;
import com.valsato.bosch.plugin.unitoken.apiwrapper.TokenListApiData;
import com.valsato.bosch.plugin.unitoken.crypto.CryptoConstants;
import com.valsato.bosch.plugin.unitoken.crypto.CryptoHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TokenDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenDelegate.class);

    /**
     * Local AES keys for the OEM and IBD levels; getUserLevel encrypts its random challenge with
     * each of them and compares the results with the token's output.
     */
    private static final byte[] OEM_AES_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] IBD_AES_KEY = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    // fixed challenge; its encryption by the dongle key identifies a BOSCH dongle
    private static final byte[] BYTE_ARRAY_FOR_ENCRYPTION = new byte[]{0x5C, (byte) 0xD2, 0x59, (byte) 0xF6, (byte) 0xAF, 0x7B, 0x3D, (byte) 0x87, 0x06, 0x02, (byte) 0xA2, 0x5B, 0x78, 0x7C, (byte) 0xF7, (byte) 0xA0};
    /**
     * Expected token output for BYTE_ARRAY_FOR_ENCRYPTION; getUserLevel compares it byte for byte.
     */
    private static final byte[] BOSCH_ENCRYPTED_BYTES = new byte[]{(byte) 0xe0, (byte) 0xd1, (byte) 0xf8, 0x48, (byte) 0xb8, (byte) 0xd7, (byte) 0x8f, 0x14, 0x5c, 0x5c, (byte) 0x95, 0x17, 0x38, (byte) 0xf3, (byte) 0xa6, 0x49};

    /**
     * Token key slot whose AES key decides the user level.
     */
    private static final int KEYSLOT_USERLEVEL = 2;
    /**
     * Index into the connected-token list, so initialize always uses the first token found.
     */
    private static final int TOKENSLOT_TO_USE = 0;
    private static final int TOKEN_USER_LEVEL = 1;
    private static final String TOKEN_USER_PIN = "TOKEN_USER_PIN_PLACEHOLDER";

    private final TokenApiAccessManager tokenApi;
    /**
     * Holds the logged-on token, and null means no dongle is connected. AtomicReference lets
     * disconnect take the token and clear the holder in one step.
     */
    private final AtomicReference<Token> tokenHolder = new AtomicReference<>();

    TokenDelegate() {
        this.tokenApi = new TokenApiAccessManager();
    }

    void initializeLibrary() throws TokenApiException {
        tokenApi.initialize();
        LOGGER.debug("Using dongle library version: '{}'", tokenApi.getLibraryVersion());
    }

    boolean isDongleConnected() {
        return tokenHolder.get() != null;
    }

    void disconnectFromDongle() throws TokenException {
        try {
            // getAndSet clears the holder before close runs, so isDongleConnected reports false
            // even when close throws.
            Token token = tokenHolder.getAndSet(null);
            token.close();
        } catch (TokenApiException ex) {
            throw new TokenException("Error closing token", ex);
        }
    }

    /**
     * Returns null both when key slot 2 has no AES key and when none of the three comparisons
     * matches.
     */
    UserLevel getUserLevel() throws TokenException {
        throwExceptionIfNoDongleIsConnected();

        LOGGER.debug("Determine user level");

        try {
            AbstractKey aesKey = tokenHolder.get().getAesKey(KEYSLOT_USERLEVEL);
            if (aesKey == null) {
                return null;
            }

            // A fresh 16-byte challenge (one AES block) on each call means only a token holding
            // the same key as a local copy can produce a matching ciphertext.
            byte[] randomBytes = RandomUtils.nextBytes(16);
            byte[] encryptedActual = aesKey.encrypt(randomBytes);
            byte[] boschEncryptedActual = aesKey.encrypt(BYTE_ARRAY_FOR_ENCRYPTION);
            byte[] expectedIbd = encryptLocal(randomBytes, IBD_AES_KEY);
            byte[] expectedOem = encryptLocal(randomBytes, OEM_AES_KEY);

            // IBD is checked before OEM, so if both local keys gave the same ciphertext the result
            // would be IBD.
            if (Arrays.equals(expectedIbd, encryptedActual)) {
                return UserLevel.IBD;
            }

            if (Arrays.equals(expectedOem, encryptedActual)) {
                return UserLevel.OEM;
            }

            // A key that matches neither local key is identified instead by its fixed-challenge
            // response matching the stored bytes.
            if (Arrays.equals(boschEncryptedActual, BOSCH_ENCRYPTED_BYTES)) {
                return UserLevel.BOSCH;
            }

            return null;
        } catch (TokenApiException ex) {
            throw new TokenException("Error determining user level", ex);
        }
    }

    /**
     * Encrypts on the host with the cipher settings from CryptoConstants.getcInstance0(), so the
     * result can be compared with the token-side encrypt output in getUserLevel.
     */
    private byte[] encryptLocal(byte[] plainData, byte[] key) {
        return CryptoHelper.crEncrypt(plainData,
                new SecretKeySpec(key, "AES"),
                CryptoConstants.getcInstance0());

    }

    String getId() throws TokenException {
        throwExceptionIfNoDongleIsConnected();
        try {
            // The hardware id is returned as its decimal string.
            return Long.toString(tokenHolder.get().getHardwareId());
        } catch (TokenApiException ex) {
            throw new TokenException("Unable to read hardware id", ex);
        }
    }

    void initialize() throws TokenException {
        try {
            // A TokenApiException from listing, opening or logging on is rethrown as
            // TokenException.
            List<Token> tokens = createTokens(tokenApi.getTokenList());
            if (tokens == null || tokens.isEmpty()) {
                throw new TokenException("No token available");
            }
            Token token = tokens.get(TOKENSLOT_TO_USE);
            token.open();
            token.logon(TOKEN_USER_LEVEL, TOKEN_USER_PIN);
            // The token is stored only after open and logon succeed, so a failed logon leaves the
            // delegate disconnected.
            tokenHolder.set(token);
        } catch (TokenApiException ex) {
            throw new TokenException("Error getting token", ex);
        }
    }

    private List<Token> createTokens(TokenListApiData data) {
        List<Token> result = new LinkedList<>();
        // Creates one Token per connected token and takes slot ids in list order; getSlotIdList
        // must hold at least getConnectedTokenCount entries.
        for (int i = 0; i < data.getConnectedTokenCount(); i++) {
            Token token = new Token(tokenApi, data.getSlotIdList()[i]);
            result.add(token);
        }
        return result;
    }

    Object encrypt(String algorithm, Object data, Map<String, Object> properties) throws TokenException {
        throwExceptionIfNoDongleIsConnected();


        // Integer.MIN_VALUE marks a missing key slot, so it can never be used as a real slot. A
        // non-Integer value fails the cast with ClassCastException.
        int keySlot = (int) properties.getOrDefault("key slot", Integer.MIN_VALUE);
        if (keySlot == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Keyslot is not set in properties");
        }

        // Only the exact lowercase name "aes" is handled, and data must be a byte[]. A null
        // algorithm falls through to the final unsupported branch.
        if (StringUtils.equals(algorithm, "aes")) {
            try {
                return tokenHolder.get().getAesKey(keySlot).encrypt((byte[]) data);
            } catch (TokenApiException ex) {
                throw new TokenException("Unable to encrypt data", ex);
            }
        }

        if (StringUtils.equals(algorithm, "rsa")) {
            throw new UnsupportedOperationException("RSA not supported yet");
        }
        throw new UnsupportedOperationException("Algorithm '" + algorithm + "' not supported");
    }

    Object decrypt(String algorithm, Object data, Map<String, Object> properties) throws TokenException {
        throwExceptionIfNoDongleIsConnected();

        // The key-slot and algorithm rules match encrypt, with the key's decrypt used in place of
        // encrypt.
        int keySlot = (int) properties.getOrDefault("key slot", Integer.MIN_VALUE);
        if (keySlot == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Keyslot is not set in properties");
        }

        if (StringUtils.equals(algorithm, "aes")) {
            try {
                return tokenHolder.get().getAesKey(keySlot).decrypt((byte[]) data);
            } catch (TokenApiException ex) {
                throw new TokenException("Unable to decrypt data", ex);
            }
        }

        if (StringUtils.equals(algorithm, "rsa")) {
            throw new UnsupportedOperationException("RSA not supported yet");
        }
        throw new UnsupportedOperationException("Algorithm '" + algorithm + "' not supported");
    }


    private void throwExceptionIfNoDongleIsConnected() throws TokenException {
        if (!isDongleConnected()) {
            throw new TokenException("Dongle interaction requested, but no dongle connected!");
        }
    }
}
