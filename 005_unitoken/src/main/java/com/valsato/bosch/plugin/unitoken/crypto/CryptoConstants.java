/*
 * Holds the JCA algorithm names that the crypto helpers pass to Cipher, KeyFactory, SecretKeySpec
 * and Signature: two AES cipher transformations, the RSA and AES key algorithm names, and the
 * SHA-256 with RSA signature algorithm, each read through its own static getter.
 */
package com.valsato.bosch.plugin.unitoken.crypto;

public class CryptoConstants {

    /**
     * CBC mode needs an IV at cipher init, so this transformation belongs with the IV-taking paths
     * of CryptoHelper.
     */
    private static final String C_INSTANCE_5 = "AES/CBC/PKCS5Padding";
    private static final String C_INSTANCE_0 = "AES/ECB/NoPadding";

    private static final String K_INSTANCE_RSA = "RSA";
    private static final String K_INSTANCE_AES = "AES";

    private static final String S_INSTANCE_SHA256_RSA = "SHA256withRSA";

    private CryptoConstants() {
        // Hide Utility Class Constructor
    }

    public static String getcInstance5() {
        return C_INSTANCE_5;
    }

    public static String getcInstance0() {
        return C_INSTANCE_0;
    }

    public static String getkInstanceRsa() {
        return K_INSTANCE_RSA;
    }

    public static String getkInstanceAes() {
        return K_INSTANCE_AES;
    }

    public static String getsInstanceSha256Rsa() {
        return S_INSTANCE_SHA256_RSA;
    }


}
