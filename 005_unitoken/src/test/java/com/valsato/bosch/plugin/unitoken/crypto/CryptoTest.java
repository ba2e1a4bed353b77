/*
 * Checks AES encryption with an IV and a CRC32 checksum, RSA signing and checking, and the
 * CryptoInfo helpers that pull text from XML and decrypt a file to disk. Each test builds its own
 * data, so the tests share no state.
 */
package com.valsato.bosch.plugin.unitoken.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

    /**
     * Sixteen ASCII bytes, an AES-128 key; the IV is sixteen bytes passed as Base64.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
    private static final String IV = DatatypeConverter.printBase64Binary("fedcba9876543210".getBytes());
    private static final byte[] DATA = "<ebike id=\"1\">content</ebike>".getBytes(StandardCharsets.UTF_8);

    @Test
    void aesWithIvAndChecksum() {
        String encrypted = CryptoHelper.encrypt(DATA, IV, KEY, CryptoConstants.getcInstance5());
        CRC32 crc = new CRC32();
        crc.update(DATA);
        // The checksum is "0x" followed by the CRC32 in lowercase hex, without zero padding.
        String checksum = "0x" + Long.toHexString(crc.getValue());

        // A matching checksum or a null one returns the data, a wrong checksum gives null, and
        // "AAAA" (three decoded bytes) fails to decrypt and also gives null.
        assertArrayEquals(DATA, CryptoHelper.decrypt(encrypted, IV, checksum, KEY, CryptoConstants.getcInstance5()));
        assertArrayEquals(DATA, CryptoHelper.decrypt(encrypted, IV, null, KEY, CryptoConstants.getcInstance5()));
        assertNull(CryptoHelper.decrypt(encrypted, IV, "0x0", KEY, CryptoConstants.getcInstance5()));
        assertNull(CryptoHelper.decrypt("AAAA", IV, null, KEY, CryptoConstants.getcInstance5()));

        // crEncrypt turns one 16-byte block into 16 bytes and returns null for 15 bytes instead of
        // throwing.
        byte[] block = CryptoHelper.crEncrypt("sixteen byte blk".getBytes(), KEY, CryptoConstants.getcInstance0());
        assertEquals(16, block.length);
        assertNull(CryptoHelper.crEncrypt(new byte[15], KEY, CryptoConstants.getcInstance0()));
    }

    @Test
    void rsaSignatures() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PKCS8EncodedKeySpec privateKey = new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded());
        X509EncodedKeySpec publicKey = new X509EncodedKeySpec(pair.getPublic().getEncoded());
        SignatureHelper helper = new SignatureHelper();

        // The signature comes back as a map whose "Salt" and "Value" entries are passed back in to
        // check it, through either the String or the byte[] overload.
        Map<String, String> signature = helper.createRsaSignature("content", privateKey);
        assertTrue(helper.checkRsaSignature("content", signature.get("Salt"), signature.get("Value"), publicKey));
        assertTrue(helper.checkRsaSignature("content".getBytes(), signature.get("Salt"), signature.get("Value"), publicKey));
        assertFalse(helper.checkRsaSignature("changed", signature.get("Salt"), signature.get("Value"), publicKey));
        // A malformed one-byte public key makes the check return false rather than throw.
        assertFalse(helper.checkRsaSignature("content".getBytes(), signature.get("Salt"), signature.get("Value"),
                new X509EncodedKeySpec(new byte[1])));
        // Signing with the spec from CryptoInfo.getPkcs8() yields null, so the failure is reported
        // as null.
        assertNull(helper.createRsaSignature("content", CryptoInfo.getPkcs8()));
    }

    @Test
    void checkStringAndFileDecryption(@TempDir Path dir) throws Exception {
        // The text inside the ebike element is returned and the XML declaration before it is
        // ignored.
        assertEquals("content", CryptoInfo.getCheckString("<?xml?><ebike id=\"1\">content</ebike>"));

        String encrypted = CryptoHelper.encrypt(DATA, IV, KEY, CryptoConstants.getcInstance5());
        // The file holds the raw cipher bytes, so the Base64 text is decoded before it is written.
        Files.write(dir.resolve("file.enc"), DatatypeConverter.parseBase64Binary(encrypted));
        String output = CryptoInfo.decryptFile(dir.toString(), "file.enc", IV, KEY, CryptoConstants.getcInstance5());
        // The output goes to the same folder, named with "decrypted" in front of the input file
        // name.
        assertEquals(dir.resolve("decryptedfile.enc").toString(), output);
        assertArrayEquals(DATA, Files.readAllBytes(Path.of(output)));
    }
}
