/*
 * Supplies key material as JCA key specs, in the forms that CryptoHelper and SignatureHelper
 * accept, and offers two helpers: pulling the inner text of an element out of a document string,
 * and streaming a file through a decrypting cipher into a new file. Each getter wraps its static
 * byte array in a new spec object on every call.
 */
package com.valsato.bosch.plugin.unitoken.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class CryptoInfo {

    private CryptoInfo() {
        // Hide Utility Class Constructor
    }

    // AES key placeholder
    private static final byte[] skey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // PKCS#8 encoded RSA private key placeholder
    private static final byte[] pkcs8 = new byte[]{};

    // X.509 encoded RSA public key placeholder
    private static final byte[] x509 = new byte[]{};

    public static SecretKeySpec getSkey() {
        return new SecretKeySpec(skey, CryptoConstants.getkInstanceAes());
    }

    public static PKCS8EncodedKeySpec getPkcs8() {
        return new PKCS8EncodedKeySpec(pkcs8);
    }

    public static X509EncodedKeySpec getX509() {
        return new X509EncodedKeySpec(x509);
    }

    /**
     * Returns the text after the first '>' of the opening <ebike tag, up to the closing tag: for
     * "<ebike id=1>abc</ebike>", idx1=0, idx2=15, the slice is "<ebike id=1>abc", idx3=11, and the
     * result is "abc". If either tag is missing, indexOf gives -1 and substring throws.
     */
    public static String getCheckString(String data) {
        int idx1 = data.indexOf("<ebike");
        int idx2 = data.indexOf("</ebike>");
        String sbString1 = data.substring(idx1, idx2);
        int idx3 = sbString1.indexOf((int) '>');
        return sbString1.substring(idx3 + 1);
    }

    /**
     * Writes the plaintext beside the input as "decrypted" plus the file name and returns that
     * path. The cipher is set up before any file is opened, so a bad key, IV or transformation
     * throws before a file is touched.
     */
    public static String decryptFile(String directory, String file, String iv, SecretKeySpec skeySpec, String cInstance)
            throws NoSuchAlgorithmException, NoSuchPaddingException, IOException, InvalidKeyException, InvalidAlgorithmParameterException {
        String output = directory + File.separator + "decrypted" + file;
        byte[] keyIv = DatatypeConverter.parseBase64Binary(iv);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(keyIv);
        Cipher cipher = Cipher.getInstance(cInstance);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        FileInputStream fileInputStream;
        fileInputStream = new FileInputStream(new File(directory + System.getProperty("file.separator") + file));
        // Closing the CipherInputStream also closes the wrapped FileInputStream, and the stream
        // calls doFinal when the input ends, so the last block is emitted before read returns -1.
        try (InputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);
             OutputStream fileOutputStream = new FileOutputStream(new File(output))) {
            // Copies in 1024-byte chunks; read may return fewer bytes, so only numBytes are
            // written each time.
            byte[] bytes = new byte[1024];
            int numBytes;
            while ((numBytes = cipherInputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, numBytes);
            }
            fileOutputStream.flush();
        }
        return output;
    }


}
