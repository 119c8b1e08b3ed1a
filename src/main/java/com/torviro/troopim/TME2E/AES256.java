/*
 * Provides static helpers that turn strings into Base64 ciphertext and back, using an AES key and
 * IV read as text from app string resources through AppSocket.context, which must be set before
 * any call. aesEncrypt and aesDecrypt pass the work to CryptLib, while encrypt and decrypt run
 * AES/CBC/PKCS5 padding directly with javax.crypto. addExtraEncrypt derives a key from a password
 * and salt with PBKDF2 over SHA-512, and calls encrypt to wrap the salt. Every method catches its
 * own exceptions and returns null on failure.
 */
package com.torviro.troopim.TME2E;

import android.util.Base64;
import android.util.Log;

import com.torviro.troopim.Helper.CryptLib;
import com.torviro.troopim.R;
import com.torviro.troopim.socket.AppSocket;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.spongycastle.crypto.digests.SHA512Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

public class AES256 {
    /**
     * Iteration count used for the PBKDF2 derivation in addExtraEncrypt.
     */
    private static final int PBKDF2_ITERATIONS = 10000;
    /**
     * Halved and passed as a bit length, so 512 / 2 gives a 256-bit (32-byte) derived key.
     */
    private static final int HASH_BYTE_SIZE = 512;



    /**
     * Encrypts with CryptLib using the resource key and IV; returns null if CryptLib throws.
     */
    public static String aesEncrypt(String val) {

        try {
            CryptLib cryptLib = new CryptLib();
            return cryptLib.encryptPlainText(val, AppSocket.context.getString(R.string.securitykey),AppSocket.context.getString(R.string.iv));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String aesDecrypt(String val) {
        try {
            CryptLib cryptLib = new CryptLib();
            return cryptLib.decryptCipherText(val, AppSocket.context.getString(R.string.securitykey), AppSocket.context.getString(R.string.iv));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // CBC Mode encryption
    public static String encrypt(String value){
        String encryptedValue = null;
        try {
            byte[] iv  = AppSocket.context.getString(R.string.iv).getBytes(StandardCharsets.UTF_8);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // The key's UTF-8 bytes must be 16, 24 or 32 long, and the IV must be 16 bytes;
            // otherwise init throws and null is returned.
            SecretKeySpec secretKeySpec = new SecretKeySpec(AppSocket.context.getString(R.string.securitykey).getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

            // Uses the platform default charset, which is UTF-8 on Android; decrypt turns the
            // bytes back into a String the same way.
            byte[] encrypted = cipher.doFinal(value.getBytes());
            // NO_WRAP gives a single line of Base64 with no line breaks, which is the form decrypt
            // expects.
            encryptedValue = Base64.encodeToString(encrypted, Base64.NO_WRAP);

        }catch (Exception e){
            Log.e("Error while encrypting:" , e.toString());
        }
        return encryptedValue;
    }

    // CBC Mode decryption
    public static String decrypt(String encryptedValue){
        byte[] iv  = AppSocket.context.getString(R.string.iv).getBytes(StandardCharsets.UTF_8);

        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);


            SecretKeySpec secretKeySpec = new SecretKeySpec(AppSocket.context.getString(R.string.securitykey).getBytes(StandardCharsets.UTF_8), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);


            // Input that is not valid Base64, has a wrong padding block, or was made with another
            // key or IV makes this method return null.
            byte[] decryptedArray = Base64.decode( encryptedValue, Base64.NO_WRAP);

            byte[] originalBytes  = cipher.doFinal(decryptedArray);

            return new String(originalBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static JSONObject addExtraEncrypt(String keyVal,String saltVal) {
        try {
            int iterations = PBKDF2_ITERATIONS;

            String salt;

            // Reuses a caller-supplied salt unless it is blank or the text "null"; in that case a
            // new 16-character salt is made.
            if (saltVal != null && !saltVal.trim().isEmpty() && !saltVal.trim().equals("null")) {
                salt = saltVal;
            } else {
                salt = generateRandomString(16);
            }

            String password = keyVal;
            PKCS5S2ParametersGenerator gen  = new PKCS5S2ParametersGenerator(new SHA512Digest());
            gen.init(password.getBytes(StandardCharsets.UTF_8),salt.getBytes(StandardCharsets.UTF_8),iterations);
            byte[] dk = ((KeyParameter) gen.generateDerivedParameters(HASH_BYTE_SIZE / 2)).getKey();



            // The 32 derived bytes are turned into Base64 by E2EConstant's bytesArrayToBase64.
            String generatedKey = E2EConstant.getInstance().bytesArrayToBase64(dk);


            JSONObject object = new JSONObject();
            // Only the salt is encrypted; the derived key is stored as plain Base64, and a null
            // keyVal ends in a caught exception and a null return.
            object.put("salt", encrypt(salt));
            object.put("key", generatedKey);

            return object;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String generateRandomString(int size) {
        String text = "";
        String possibleText = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < size; i++) {
            // Math.floor(Math.random() * 62) yields an index from 0 to 61, so every character
            // comes from the 62-letter alphabet; a size of 0 returns an empty string.
            text += possibleText.charAt((int) Math.floor(Math.random() * possibleText.length()));
        }
        return text;
    }
}
