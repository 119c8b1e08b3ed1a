/*
 * Provides the elliptic-curve and AES-GCM helpers for end-to-end messages, built on the shared
 * curve parameters in AppSocket.spec and the spongycastle provider. Key pairs are generated on
 * that curve, with the compressed public point and the private scalar base64-encoded and passed
 * through AES256.encrypt before being stored in AppSocket.sharedPreferences or returned as JSON,
 * while other methods rebuild keys from encoded points, X.509, PKCS#8 or raw scalar bytes.
 * generateSharedSecurityKey runs ECDH to a base64 secret, and encrypteE2E uses a base64 key with a
 * string IV to build a base64 JSON envelope that decryptE2eMessage unpacks and hands to
 * decryptE2E. Both GCM methods add the string resource R.string.aad as associated data, so both
 * sides must carry the same resource. constructKey and consturctIv cut a key or IV string out of a
 * longer one by picking characters at fixed positions.
 */
package com.torviro.troopim.TME2E;

import android.content.SharedPreferences;
import android.util.Base64;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.socket.AppSocket;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.spongycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.spongycastle.jce.ECPointUtil;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.util.encoders.Hex;

public class E2EConstant {

    /**
     * Created eagerly when the class loads, so getInstance only builds a new object if this field
     * has been set to null.
     */
    public static E2EConstant instance = new E2EConstant();
    public static byte[] iv = new SecureRandom().generateSeed(16);

    public E2EConstant() {
    }

    public static E2EConstant getInstance() {
        if (instance == null) {
            instance =new E2EConstant();
        }
        return instance;
    }

    /**
     * NO_WRAP keeps the output on one line with no trailing newline, which matters because
     * checkTheKeys compares such strings for exact equality.
     */
    public String getBase64StringPublicKey(byte[] publicKeyByte) {
        return Base64.encodeToString(publicKeyByte, Base64.NO_WRAP);
    }

    public String getBase64StringPrivateKey(byte[] privateKeyByte) {
        return Base64.encodeToString(privateKeyByte, Base64.NO_WRAP);
    }

    /**
     * Hex of the key's standard encoding (X.509 for public keys, PKCS#8 for private keys), not of
     * the bare point or scalar.
     */
    public String getHexPublicKey(PublicKey publicKey) {

        return Hex.toHexString(publicKey.getEncoded());

    }

    public String getHexPrivateKey(PrivateKey privateKey) {

        return Hex.toHexString(privateKey.getEncoded());

    }

    /**
     * Rebuilds a public key from an encoded curve point, compressed or uncompressed, on the curve
     * in AppSocket.spec; the spongycastle curve and spec are converted to their java.security
     * forms because ECPublicKeySpec takes those, and decodePoint throws if the bytes are not a
     * point on that curve.
     */
    public PublicKey getThePublicKeyFromBytes(byte[] bytes) throws Exception {

        EllipticCurve curve = EC5Util.convertCurve(AppSocket.spec.getCurve(), AppSocket.spec.getSeed());
        ECPoint point = ECPointUtil.decodePoint(curve, bytes);
        ECParameterSpec params = EC5Util.convertSpec(curve, AppSocket.spec);
        java.security.spec.ECPublicKeySpec keySpec = new java.security.spec.ECPublicKeySpec(point, params);

        KeyFactory fact = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
        PublicKey pubKey = fact.generatePublic(keySpec);
        return (ECPublicKey) pubKey;

    }

    /**
     * Expects a DER X.509 SubjectPublicKeyInfo structure, such as getEncoded returns, not the bare
     * compressed point used elsewhere in this class.
     */
    public PublicKey getThePublicKeyFromBytesNew(byte[] bytes) throws Exception {

        KeyFactory fact = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        return (ECPublicKey) fact.generatePublic(keySpec);

    }

    /**
     * Treats the bytes as a signed big-endian scalar d and returns G·d in compressed form, one
     * prefix byte plus the x-coordinate; because new BigInteger(bytes) is signed, a first byte of
     * 0x80 or more gives a negative scalar, and any exception yields an empty array rather than
     * null.
     */
    public byte[] getPublicKey(byte[] privateKey) {

        try {

            org.spongycastle.math.ec.ECPoint Q = AppSocket.spec.getG().multiply(new BigInteger(privateKey));

            return Q.getEncoded(true);//You could get a non-compressed key by setting this to false
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Reads the bytes as an unsigned big-endian scalar, so the output of BigInteger.toByteArray
     * stored by generateEcKeyPair, which may carry a leading zero byte, reads back to the same
     * value.
     */
    public PrivateKey getThePrivateFromBytes(byte[] bytes) throws Exception {

        KeyFactory fact = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
        ECPrivateKeySpec keySpec = new ECPrivateKeySpec(new BigInteger(1, bytes), AppSocket.spec);
        return fact.generatePrivate(keySpec);

    }

    /**
     * Derives the public point G·d from the private scalar and compares its compressed NO_WRAP
     * base64 form with the given string by exact equality, so a key supplied uncompressed or with
     * line breaks returns false even when it matches; any decoding or key error also yields false.
     */
    public boolean checkTheKeys(String privateKeyBase64, String publicKeyBase64) {
        try {
            byte[] bytesPrivateKey = android.util.Base64.decode(privateKeyBase64, android.util.Base64.NO_WRAP);
            PrivateKey proviteKeyOfCurrentUser = getThePrivateFromBytes(bytesPrivateKey);
            KeyFactory fact = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
            ECPrivateKey newECPrvateKey = (ECPrivateKey) proviteKeyOfCurrentUser;
            byte[] publicKeycompress = AppSocket.spec.getG().multiply(newECPrvateKey.getD()).getEncoded(true);
            org.spongycastle.math.ec.ECPoint cbcpublicepoint = AppSocket.spec.getCurve().decodePoint(publicKeycompress);
            org.spongycastle.jce.spec.ECPublicKeySpec keySpec2 = new org.spongycastle.jce.spec.ECPublicKeySpec(cbcpublicepoint, AppSocket.spec);
            ECPublicKey trooPublicKey = (ECPublicKey) fact.generatePublic(keySpec2);
            String newPublicKeyofTenant = this.bytesArrayToBase64(trooPublicKey.getQ().getEncoded(true));
            if (newPublicKeyofTenant.equals(publicKeyBase64)) {
                return true;
            } else return false;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same derivation as checkTheKeys, but returns the compressed public key in base64 after
     * AES256.encrypt, the form generateEcKeyPair stores; an empty string signals failure.
     */
    public String getTheCbCPublicKey(String privateKeyBase64) {
        try {
            byte[] bytesPrivateKey = android.util.Base64.decode(privateKeyBase64, android.util.Base64.NO_WRAP);
            PrivateKey proviteKeyOfCurrentUser = getThePrivateFromBytes(bytesPrivateKey);
            KeyFactory fact = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
            ECPrivateKey newECPrvateKey = (ECPrivateKey) proviteKeyOfCurrentUser;
            byte[] publicKeycompress = AppSocket.spec.getG().multiply(newECPrvateKey.getD()).getEncoded(true);
            org.spongycastle.math.ec.ECPoint cbcpublicepoint = AppSocket.spec.getCurve().decodePoint(publicKeycompress);
            org.spongycastle.jce.spec.ECPublicKeySpec keySpec2 = new org.spongycastle.jce.spec.ECPublicKeySpec(cbcpublicepoint, AppSocket.spec);
            ECPublicKey trooPublicKey = (ECPublicKey) fact.generatePublic(keySpec2);
            String newPublicKeyofTenant = this.bytesArrayToBase64(trooPublicKey.getQ().getEncoded(true));
            String pubkrt = AES256.encrypt(newPublicKeyofTenant);
            return pubkrt;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }



    /**
     * Differs from getThePrivateFromBytes only in reading the bytes as a signed integer, so the
     * two agree only for inputs whose first byte is below 0x80.
     */
    public PrivateKey getThePrivateFromBytesss(byte[] bytes) throws Exception {

        KeyFactory fact = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
        ECPrivateKeySpec keySpec = new ECPrivateKeySpec(new BigInteger(bytes), AppSocket.spec);
        return fact.generatePrivate(keySpec);

    }

    /**
     * Parses a DER PKCS#8 PrivateKeyInfo, the format PrivateKey.getEncoded produces.
     */
    public PrivateKey getThePrivateFromBytess(byte[] bytes) throws Exception {

        KeyFactory fact = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
        return fact.generatePrivate(keySpec);

    }

    /**
     * Creates a new key pair on AppSocket.spec and saves both halves, each base64-encoded and
     * passed through AES256.encrypt, under TMLOGIN_USERPUKEY and TMLOGIN_USERPRKEY, replacing any
     * earlier pair; the public half is the compressed point and the private half is d.toByteArray,
     * which getThePrivateFromBytes reads back.
     */
    public void generateEcKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECDH", new BouncyCastleProvider());
            g.initialize(AppSocket.spec);

            KeyPair keypair = g.generateKeyPair();

            ECPublicKey publicKey = (ECPublicKey) keypair.getPublic();
            ECPrivateKey privateKey = (ECPrivateKey) keypair.getPrivate();
            String publicKeycompress = getBase64StringPublicKey(publicKey.getQ().getEncoded(true));
            String privateKeyByte = getBase64StringPrivateKey(privateKey.getD().toByteArray());
            SharedPreferences.Editor loginEditor = AppSocket.sharedPreferences.edit();
            loginEditor.putString("TMLOGIN_USERPUKEY", AES256.encrypt(publicKeycompress));
            loginEditor.putString("TMLOGIN_USERPRKEY", AES256.encrypt(privateKeyByte));
            // Written together with the new keys; apply updates the in-memory preferences at once
            // but writes to disk asynchronously.
            loginEditor.putBoolean("SHOW_EXPORT_KEY_DIALOG", false);
            loginEditor.apply();


        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same generation as generateEcKeyPair, but the encrypted pair is returned as JSON fields
     * public_key and private_key instead of being stored; null means generation or encryption
     * failed.
     */
    public JSONObject generateEcKeyPairForGroup() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECDH", new BouncyCastleProvider());
            g.initialize(AppSocket.spec);

            KeyPair keypair = g.generateKeyPair();

            ECPublicKey publicKey = (ECPublicKey) keypair.getPublic();
            ECPrivateKey privateKey = (ECPrivateKey) keypair.getPrivate();
            String publicKeycompress = getBase64StringPublicKey(publicKey.getQ().getEncoded(true));
            String privateKeyByte = getBase64StringPrivateKey(privateKey.getD().toByteArray());
            JSONObject publicKeyJson = new JSONObject();
            publicKeyJson.put("public_key", AES256.encrypt(publicKeycompress));
            publicKeyJson.put("private_key", AES256.encrypt(privateKeyByte));


            return publicKeyJson;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Casts to the spongycastle ECPublicKey, so a key from another provider throws
     * ClassCastException; returns the SEC1 compressed point.
     */
    public byte[] compressPublicKey(PublicKey publickKey) {
        ECPublicKey newECPubkey = (ECPublicKey) publickKey;
        byte[] publicKeycompress = newECPubkey.getQ().getEncoded(true);

        return publicKeycompress;
    }

    /**
     * Uses whichever installed provider first supplies ECDH, unlike the rest of the class, and
     * returns the agreed secret in base64, or null if a key is rejected; the secret is as long as
     * the curve's field size in bytes, and encrypteE2E accepts it as a key only when that is 16,
     * 24 or 32.
     */
    public String generateSharedSecurityKey(PrivateKey selfPrivateKey, PublicKey othersPublicKey) {
        KeyAgreement agreement = null;
        try {
            agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(selfPrivateKey);
            agreement.doPhase(othersPublicKey, true);
            byte[] sharedKey = agreement.generateSecret();
            return bytesArrayToBase64(sharedKey);
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPublicKey(PrivateKey privateKey) {

        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECDH", new BouncyCastleProvider());
            g.initialize(AppSocket.spec);

            g.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Encrypts msg with AES-GCM using the base64-decoded key, the UTF-8 bytes of ivValue as nonce
     * and a 128-bit tag, and returns a base64 JSON envelope; null is returned on any failure,
     * including a key that is not 16, 24 or 32 bytes.
     */
    public String encrypteE2E(String key, String ivValue, String msg, String v) {
        String output = null;

        try {
            byte[] decodedKey = android.util.Base64.decode(key.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
            SecretKeySpec originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", new BouncyCastleProvider());
            // A 16-character ASCII IV, as consturctIv builds, gives a 16-byte nonce.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivValue.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.ENCRYPT_MODE, originalKey, gcmParameterSpec);
            cipher.updateAAD(AppSocket.context.getString(R.string.aad).getBytes(StandardCharsets.UTF_8));
            // GCM output is ciphertext with the tag appended; with a 128-bit tag the last 16 bytes
            // are the tag, so a 5-byte message gives 21 bytes split into 5 and 16.
            byte[] cipheredText = cipher.doFinal(msg.getBytes(StandardCharsets.UTF_8));
            byte[] message = org.spongycastle.util.Arrays.copyOfRange(cipheredText, 0, cipheredText.length - 16);
            byte[] authTag = org.spongycastle.util.Arrays.copyOfRange(cipheredText, cipheredText.length - 16, cipheredText.length);
            JSONObject payload = new JSONObject();
            payload.put("message", bytesArrayToBase64(message));
            // Tag and IV are wrapped with AES256.encrypt while the ciphertext is only base64; s is
            // stored exactly as passed, yet decryptE2eMessage runs it through AES256.decrypt.
            payload.put("at", AES256.encrypt(bytesArrayToBase64(authTag)));
            payload.put("v", AES256.encrypt(ivValue));
            payload.put("s", v);
            output = android.util.Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;

    }


    /**
     * Expects ciphertext followed by the 16-byte tag and needs the same key, IV string and aad
     * resource as encryption, otherwise the tag check makes doFinal throw; on any failure it
     * returns the input bytes in base64 rather than null, so a null check cannot detect failure.
     */
    public String decryptE2E(String key, String ivValue, byte[] data) {
        try {
            byte[] decodedKey = android.util.Base64.decode(key.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
            SecretKeySpec originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", new BouncyCastleProvider());
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivValue.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, originalKey, gcmParameterSpec);
            cipher.updateAAD(AppSocket.context.getString(R.string.aad).getBytes(StandardCharsets.UTF_8));
            byte[] plainText = cipher.doFinal(data);
            // new String uses the platform default charset, UTF-8 on Android, matching how
            // encrypteE2E encoded the message.
            return new String(plainText);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytesArrayToBase64(data);

    }


    public String bytesArrayToBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String bytesToHex(byte[] bytes) {
        // Example: bytes 0x0A and 0xFF give "0AFF", always upper case.
        return bytesToHex(bytes, bytes.length);
    }

    /**
     * Converts only the first len bytes; len above bytes.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHex(byte[] bytes, int len) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i != len; i++) {
            int v = bytes[i] & 0xff;
            stringBuilder.append("0123456789ABCDEF".charAt(v >> 4));
            stringBuilder.append("0123456789ABCDEF".charAt(v & 0xf));
        }
        return stringBuilder.toString();
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "0aFF" gives 0x0A, 0xFF; an odd length
     * throws StringIndexOutOfBoundsException on the last pair, and Character.digit returns -1 for
     * a non-hex character, which is not checked.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * Keeps the characters of e at fixed positions, in order, stopping once 32 are collected; each
     * of the three lists holds 32 positions, so an input long enough for its list gives exactly 32
     * characters and a shorter one gives fewer.
     */
    public String constructKey(int indicator, String e) {
        StringBuilder result = new StringBuilder();

        // This list reaches position 63, so e needs 64 characters to fill it; a 40-character e
        // gives 19.
        if (indicator == 2) {
            for (int i = 0; i < e.length(); i++) {
                if (Arrays.asList(1, 3, 4, 7, 9, 11, 12, 13, 15, 18, 19, 21, 22, 25, 28, 30, 32, 35, 37, 40, 41, 45, 46, 48, 50, 52, 54, 56, 58, 60, 62, 63).contains(i)) {

                    result.append(e.charAt(i));
                }
                if (result.length() == 32)
                    break;
            }
        } else {

            // The length test picks the list: over 100 characters every position up to 99 exists,
            // so all 32 are always filled.
            if (e.length() > 100) {
                for (int i = 0; i < e.length(); i++) {

                    if (Arrays.asList(0, 1, 2, 3, 4, 5, 9, 11, 14, 15, 20, 21, 22, 25, 28, 30, 32, 35, 37, 40, 41, 45, 46, 48, 50, 60, 65, 75, 85, 95, 97, 99).contains(i)) {
                        result.append(e.charAt(i));
                    }

                    if (result.length() == 32)
                        break;

                }
            } else {
                // This list also reaches position 63, so 64 to 100 characters give 32, and a
                // 40-character e gives 19.
                for (int i = 0; i < e.length(); i++) {


                    if (Arrays.asList(0, 1, 2, 3, 4, 5, 9, 11, 14, 15, 20, 21, 22, 25, 28, 30, 32, 35, 37, 40, 41, 45, 46, 48, 50, 52, 54, 56, 58, 60, 62, 63).contains(i)) {
                        result.append(e.charAt(i));

                    }
                    if (result.length() == 32)
                        break;

                }

            }
        }

        return result.toString();
    }

    /**
     * Prepends 15 random alphanumeric characters to imac and picks up to 16 characters at fixed
     * positions; positions below 15 fall in the random prefix, so the result differs on each call
     * even for the same imac, and decryptE2eMessage reads it back from the envelope's v field
     * rather than rebuilding it.
     */
    public String consturctIv(String imac, int userid) {
        StringBuilder result = new StringBuilder();

        String mac = generateRandomString(15) + imac;

        // Positions 3, 9, 11 and 13 are random; the highest is 50, so mac needs 51 characters,
        // imac 36, to yield all 16.
        if (userid == 2) {

            for (int i = 0; i < mac.length(); i++) {
                if (Arrays.asList(3, 9, 11, 13, 17, 19, 20, 22, 24, 26, 28, 30, 33, 36, 45, 50).contains(i)) {
                    result.append(mac.charAt(i));
                }

                if (result.length() == 16)
                    break;
            }

        } else {
            // Over 100 characters every listed position up to 99 exists, so this branch always
            // returns 16 characters; positions 0, 1, 2 and 5 are random.
            if (mac.length() > 100) {
                for (int i = 0; i < mac.length(); i++) {
                    if (Arrays.asList(0, 1, 2, 5, 17, 19, 20, 22, 24, 26, 28, 50, 60, 70, 80, 99).contains(i)) {
                        result.append(mac.charAt(i));
                    }

                    if (result.length() == 16)
                        break;
                }
            } else {
                // Positions 0, 1, 2 and 10 are random; a mac of at least 64 characters, imac 49,
                // fills all 16, and a shorter one returns fewer, giving a shorter nonce in
                // encrypteE2E.
                for (int i = 0; i < mac.length(); i++) {
                    if (Arrays.asList(0, 1, 2, 10, 19, 20, 21, 22, 24, 26, 28, 30, 33, 36, 50, 63).contains(i)) {
                        result.append(mac.charAt(i));
                    }

                    if (result.length() == 16)
                        break;
                }
            }
        }

        return result.toString();
    }


    /**
     * Each character is drawn uniformly from the 62 letters and digits with SecureRandom; count 0
     * gives an empty string.
     */
    public String generateRandomString(int count) {
        String valArray = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        String val = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < count; i++) {
            int n = random.nextInt(62);
            val += valArray.charAt(n);
        }

        return val;
    }

    /**
     * Reverses encrypteE2E: base64-decodes the JSON envelope, decrypts v, at and s with
     * AES256.decrypt, rejoins ciphertext and tag, and takes the AES key from the key field of
     * AES256.addExtraEncrypt applied to the private key and s; if any step here throws, the
     * original message is returned unchanged.
     */
    public String decryptE2eMessage(String message, String decryptedPrivateKey) {

        try {
            JSONObject obj = Helper.stringToJsonObject(new String(Base64.decode(message, Base64.NO_WRAP)));
            String iv = AES256.decrypt(obj.optString("v"));
            byte[] encryptedBuff = Base64.decode(obj.optString("message").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

            String authTagStr = obj.optString("at");
            String sidStr = obj.optString("s");
            authTagStr = AES256.decrypt(authTagStr);
            sidStr = AES256.decrypt(sidStr);
            byte[] authTag = Base64.decode(authTagStr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            byte[] data = new byte[encryptedBuff.length + authTag.length];

            // ciphertext followed by the GCM auth tag
            for (int i = 0; i < data.length; ++i) {
                // Indices past the ciphertext read authTag shifted back by its length, so with 5
                // ciphertext bytes index 5 takes authTag[0].
                data[i] = i < encryptedBuff.length ? encryptedBuff[i] : authTag[i - encryptedBuff.length];
            }
            JSONObject login_json = AES256.addExtraEncrypt(decryptedPrivateKey, sidStr);
            String key = login_json.optString("key");

            String decryptedString = decryptE2E(key, iv, data);
            return decryptedString;


        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }
}
