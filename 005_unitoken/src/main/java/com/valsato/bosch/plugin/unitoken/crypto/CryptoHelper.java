/*
 * Wraps javax.crypto Cipher for symmetric encryption and decryption, with Base64 text at the
 * edges. The public decrypt and encrypt methods parse a Base64 IV and delegate to crypt, while
 * crEncrypt goes through crCrypt, which initialises the cipher without an IV. Failures inside the
 * cipher step are logged and reported as a null return rather than thrown, so callers must check
 * for null.
 */
package com.valsato.bosch.plugin.unitoken.crypto;

import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoHelper.class);

    private CryptoHelper() {
        // Hide Utility Class Constructor
    }

    /**
     * Base64-decodes the ciphertext text and hands the bytes to the byte-array overload.
     */
    public static byte[] decrypt(String data, String iv, String checksum, SecretKeySpec skeySpec, String cInstance) {
        byte[] byteData = DatatypeConverter.parseBase64Binary(data);
        return decrypt(byteData, iv, checksum, skeySpec, cInstance);
    }

    public static byte[] decrypt(byte[] byteData, String iv, String checksum, SecretKeySpec skeySpec, String cInstance) {
        LOGGER.debug("Decrypt data...");
        byte[] keyIv = DatatypeConverter.parseBase64Binary(iv);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(keyIv);
        byte[] decrypted = crypt(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec, byteData, cInstance);
        if (decrypted == null) {
            return null;
        }

        // With a checksum given, the CRC32 of the plaintext is written as "0x" plus lowercase hex
        // without leading zeros and compared exactly: a value of 255 gives "0xff", so a checksum
        // written "0x00ff" or "0xFF" fails and null is returned.
        if (checksum != null) {

            CRC32 crc32 = new CRC32();
            crc32.update(decrypted, 0, decrypted.length);
            String sHash = "0x" + Long.toHexString(crc32.getValue());
            if (sHash.compareTo(checksum) == 0) {
                return decrypted;
            } else {
                LOGGER.error("CHECKSUM ERROR!");
                return null;
            }
        } else {
            return decrypted;
        }

    }

    public static String encrypt(byte[] byteData, String iv, SecretKeySpec skeySpec, String cInstance) {
        LOGGER.debug("Encrypt data...");
        byte[] keyIv = DatatypeConverter.parseBase64Binary(iv);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(keyIv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec, byteData, cInstance);
        if (encrypted == null) {
            return null;
        }
        return DatatypeConverter.printBase64Binary(encrypted);
    }

    /**
     * Builds a new Cipher on each call, so no cipher state carries over between calls; any
     * exception, such as a wrong key length or bad padding, is logged and yields null.
     */
    private static byte[] crypt(int mode, SecretKeySpec skeySpec, IvParameterSpec ivParameterSpec, byte[] byteData, String cInstance) {
        try {
            Cipher cipher = Cipher.getInstance(cInstance);
            cipher.init(mode, skeySpec, ivParameterSpec);
            return cipher.doFinal(byteData);
        } catch (Exception e) {
            LOGGER.error("Error occured while crypting", e);
        }
        return null;

    }

    public static byte[] crEncrypt(byte[] encrypt, SecretKeySpec skeySpec, String cInstance) {
        LOGGER.debug("Encrypt data...");
        return crCrypt(Cipher.ENCRYPT_MODE, skeySpec, encrypt, cInstance);
    }

    /**
     * Same steps as crypt, but the cipher is initialised with the key alone, for transformations
     * that take no IV.
     */
    private static byte[] crCrypt(int mode, SecretKeySpec skeySpec, byte[] byteData, String cInstance) {
        try {
            Cipher cipher = Cipher.getInstance(cInstance);
            cipher.init(mode, skeySpec);
            return cipher.doFinal(byteData);
        } catch (Exception e) {
            LOGGER.error("Error occured while crypting" + e);
        }
        return null;

    }
}
