package com.torviro.troopim.Helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5 text encryption in the common cross-platform form: the key is the first 32
 * characters of the hex SHA-256 of the key text, the IV the first 16 bytes of the IV text, and the
 * cipher text is Base64.
 */
public class CryptLib {

    public String encryptPlainText(String plainText, String key, String iv) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    public String decryptCipherText(String cipherText, String key, String iv) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        byte[] ivBytes = new byte[16];
        byte[] given = iv.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(given, 0, ivBytes, 0, Math.min(given.length, 16));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }
}
