/*
 * Initializes the token plug-in and prints its name, version, dongle state, id and token
 * properties. It then encrypts and decrypts one block with AES through key slot 1, and prints the
 * dongle state again after uninitialize.
 */
package com.valsato.bosch.examples;

import com.valsato.bosch.plugin.unitoken.TokenPluginLocal;

import java.util.Arrays;
import java.util.Map;

/**
 * Does the plug-in host's part: it loads the token plug-in, uses the dongle (the stand-in from
 * stubs/ here) and releases it.
 */
public final class TokenPluginExample {

    private TokenPluginExample() {
    }

    public static void main(String[] args) throws Exception {
        TokenPluginLocal plugin = new TokenPluginLocal();
        plugin.initialize();
        System.out.println("Plug-in: " + plugin.getName() + " " + plugin.getVersion());
        System.out.println("Dongle available: " + plugin.isDongleAvailable());
        System.out.println("Id: " + plugin.getId());
        System.out.println("Token properties: " + plugin.getTokenProperties());

        // The text is exactly 16 characters, one AES block. The same slot map is passed to encrypt
        // and decrypt, so both use one key.
        byte[] plain = "sixteen byte blk".getBytes();
        Map<String, Object> slot = Map.of("key slot", 1);
        // encrypt and decrypt return Object and are cast to byte[]; any other result type throws
        // ClassCastException.
        byte[] encrypted = (byte[]) plugin.encrypt("aes", plain, slot);
        byte[] decrypted = (byte[]) plugin.decrypt("aes", encrypted, slot);
        System.out.println("Encrypted with key slot 1: " + Arrays.toString(encrypted));
        System.out.println("Decrypted: " + new String(decrypted));

        plugin.uninitialize();
        System.out.println("Dongle available: " + plugin.isDongleAvailable());
        System.exit(0);
    }
}
