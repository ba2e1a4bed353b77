/*
 * Signs and verifies text with SHA256withRSA, feeding a random salt into the signature before the
 * content. createRsaSignature builds a private key from a PKCS#8 spec, signs 16 salt bytes
 * followed by the UTF-8 content, and returns the salt and the signature as Base64 under the keys
 * "Salt" and "Value". The checkRsaSignature overloads rebuild a public key from an X.509 spec and
 * repeat the same salt-then-content updates, so verification succeeds only when both the salt and
 * the content bytes match those used for signing. Failures are logged and reported as null or
 * false rather than thrown.
 */
package com.valsato.bosch.plugin.unitoken.crypto;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignatureHelper.class);

    public SignatureHelper() {
        // constructor without parameters
    }

    public Map<String, String> createRsaSignature(String content, PKCS8EncodedKeySpec pkcs8) {
        LOGGER.info("Create signature...");

        // getSeed draws 16 fresh bytes on each call, so signing the same content twice gives
        // different salts and signatures; the salt must travel with the signature for
        // verification.
        byte[] salt = SecureRandom.getSeed(16);
        byte[] test = content.getBytes(StandardCharsets.UTF_8);
        try {

            PrivateKey privateKey = KeyFactory.getInstance(CryptoConstants.getkInstanceRsa()).generatePrivate(pkcs8);
            Signature signature = Signature.getInstance(CryptoConstants.getsInstanceSha256Rsa());
            signature.initSign(privateKey);
            // The salt goes in before the content; both checkers keep this same order, and
            // verification fails without it.
            signature.update(salt);
            signature.update(test);
            byte[] cipherData = signature.sign();
            Map<String, String> map = new HashMap<String, String>();
            map.put("Salt", DatatypeConverter.printBase64Binary(salt));
            map.put("Value", DatatypeConverter.printBase64Binary(cipherData));
            LOGGER.info("...signature created");
            return map;
        } catch (Exception e) {
            LOGGER.error("Error occured while creating signature", e);
            return null;
        }
    }

    public boolean checkRsaSignature(String content, String saltString, String signatureValue, X509EncodedKeySpec x509) {
        LOGGER.info("Check signature...");
        try {
            PublicKey publicKey;
            publicKey = KeyFactory.getInstance(CryptoConstants.getkInstanceRsa()).generatePublic(x509);

            // UTF-8 matches the encoding used in createRsaSignature, so the same text yields the
            // same bytes; the checked UnsupportedEncodingException from this name-based call is
            // covered by the broad catch.
            byte[] test = content.getBytes("utf-8");
            byte[] salt = DatatypeConverter.parseBase64Binary(saltString);
            Signature signature = Signature.getInstance(CryptoConstants.getsInstanceSha256Rsa());
            signature.initVerify(publicKey);
            signature.update(salt);
            signature.update(test);
            Boolean sigOK = signature.verify(DatatypeConverter.parseBase64Binary(signatureValue));
            if (sigOK) {
                LOGGER.info("...signature OK");
            } else {
                LOGGER.warn("Signature NOT OK!");
            }
            return sigOK;
        } catch (Exception e) {
            LOGGER.error("Error occured while checking signature", e);
            return false;
        }

    }

    /**
     * Same check as the String overload, but over the given bytes as they are; it catches only the
     * four listed checked exceptions, so unchecked ones reach the caller instead of becoming
     * false.
     */
    public boolean checkRsaSignature(byte[] byteContent, String saltString, String signatureValue, X509EncodedKeySpec x509) {
        LOGGER.info("Check signature..");
        try {
            PublicKey publicKey;
            publicKey = KeyFactory.getInstance(CryptoConstants.getkInstanceRsa()).generatePublic(x509);

            byte[] salt = DatatypeConverter.parseBase64Binary(saltString);
            Signature signature = Signature.getInstance(CryptoConstants.getsInstanceSha256Rsa());
            signature.initVerify(publicKey);
            signature.update(salt);
            signature.update(byteContent);
            boolean sigOK = signature.verify(DatatypeConverter.parseBase64Binary(signatureValue));
            if (sigOK) {
                LOGGER.info("..signature OK");
            } else {
                LOGGER.warn("Signature NOT OK!");
            }
            return sigOK;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
            LOGGER.error("Error occured while checking signature", e);
            return false;
        }
    }
}
