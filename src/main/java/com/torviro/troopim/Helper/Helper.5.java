package com.torviro.troopim.Helper;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Base64;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.TME2E.AES256;
import com.torviro.troopim.TME2E.E2EConstant;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

public class Helper {

    private static String algorithm;

    public boolean checkTheTimevalues(String createdAt, String seconds) {
        boolean diff = false;
        Date crAt = null;
        long diffSeconds = 0L;
        long secondsConverted = 0L;
        secondsConverted = (Long.parseLong(seconds) * 60);

        try {
            crAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Helper.getInstance().indiaTimeTolocalTime(createdAt));
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            Date currAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
            long diffInMillis = currAt.getTime() - crAt.getTime();
            diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
            diffSeconds = secondsConverted - (int) diffSeconds;
            if (diffSeconds > 0L)
                diff = true;
            else
                diff = false;
        } catch (Exception e) {
            e.printStackTrace();
            diff = false;
        }
        return diff;
    }


    public boolean checkTheTimevaluesLocation(String createdAt, String seconds) {
        boolean diff = false;
        Date crAt = null;
        long diffSeconds = 0L;
        long secondsConverted = 0L;
        secondsConverted = (Long.parseLong(seconds));

        try {
            crAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Helper.getInstance().indiaTimeTolocalTime(createdAt));
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            Date currAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
            long diffInMillis = currAt.getTime() - crAt.getTime();
            diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diffInMillis);
            diffSeconds = secondsConverted - (int) diffSeconds;
            if (diffSeconds > 0L)
                diff = true;
            else
                diff = false;
        } catch (Exception e) {
            e.printStackTrace();
            diff = false;
        }
        return diff;
    }

    public boolean timeCalculate(String time, long minutes) {
        boolean fiveMinDiff = false;
        SimpleDateFormat simpleDateFormat = null;
        Date crAt = null;
        try {
            if (time.contains(".")) {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            } else {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            crAt = simpleDateFormat.parse(time);
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            Date currAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formattedDate);
            long diffInMillis = currAt.getTime() - crAt.getTime();
            long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMillis);
            if (diffInMinutes <= minutes) {
                fiveMinDiff = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fiveMinDiff;
    }

    public String getRandomString() {
        StringBuilder builder = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
        int randomIndex = 0;
        Random random = new Random();
        while (builder.length() < 9) {
            randomIndex = (int) (random.nextFloat() * chars.length());
            builder.append(chars.charAt(randomIndex));
        }
        return builder.toString();
    }

    public static void startPowerSaverIntent(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences("com.torviro.troopim_SP", 0);
        boolean skipMessage = settings.getBoolean("skipProtectedAppCheck", false);
        if (!skipMessage) {
            final SharedPreferences.Editor editor = settings.edit();
            boolean foundCorrectIntent = false;
            for (Intent intent : Constants.POWERMANAGER_INTENTS) {
                if (isCallable(context, intent)) {
                    final AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(context);
                    dontShowAgain.setText(AppSocket.context.getString(R.string.Do_not_show_again));
                    dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            editor.putBoolean("skipProtectedAppCheck", isChecked);
                            editor.apply();
                        }
                    });

                    int style = Theme.PRESENT_THEME == 2 ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
                    new AlertDialog.Builder(context, style)
                            .setTitle(Build.MANUFACTURER + " Protected Apps")
                            .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", context.getString(R.string.app_name)))
                            .setView(dontShowAgain)
                            .setPositiveButton("Go to settings",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            context.startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();

                    foundCorrectIntent = true;
                    break;
                }
            }

            if (!foundCorrectIntent) {
                editor.putBoolean("skipProtectedAppCheck", true);
                editor.apply();
            }
        }
    }

    private static boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static byte[] encrypt(String input, String key)
            throws Exception {

        SecureRandom
                sr = new SecureRandom(key.getBytes());
        KeyGenerator kg = KeyGenerator.getInstance(algorithm);
        kg.init(sr);
        SecretKey sk = kg.generateKey();

        Cipher cipher = Cipher.getInstance(algorithm);

        // ENCRYPT_MODE is for the encryption mode
        // sk is the secret key generated above
        cipher.init(Cipher.ENCRYPT_MODE, sk);
        return cipher.doFinal(input.getBytes());
    }

    public static String decrypt(
            byte[] input, String key)
            throws Exception {

        SecureRandom
                sr = new SecureRandom(key.getBytes());
        KeyGenerator kg = KeyGenerator.getInstance(algorithm);
        kg.init(sr);
        SecretKey sk = kg.generateKey();

        Cipher cipher = Cipher.getInstance(algorithm);

        // DECRYPT_MODE is for the
        // Decryption mode
        cipher.init(Cipher.DECRYPT_MODE, sk);
        byte[] decrypted = cipher.doFinal(input);
        return new String(decrypted);
    }

    public void aliceEncrypt(byte[] data,
                             byte[] cryptoKey,
                             Socket sock) {
        try {
            Cipher cipher = Cipher.getInstance("RC4/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(cryptoKey, "RC4"));
            CipherOutputStream cos = new CipherOutputStream(sock.getOutputStream(), cipher);
            ObjectOutputStream os = new ObjectOutputStream(cos);
            os.writeObject(data);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public byte[] bobDecrypt(byte[] cryptoKey, Socket sock) {
        try {
            Cipher cipher = Cipher.getInstance("RC4/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(cryptoKey, "RC4"));
            CipherInputStream cin
                    = new CipherInputStream(sock.getInputStream(), cipher);
            ObjectInputStream is = new ObjectInputStream(cin);
            byte[] SessionKey = (byte[]) is.readObject();
            return SessionKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public byte[] string2byte(String data) {
        byte[] result = new byte[data.length() / 2];
        for (int i = 0; i < result.length; ++i) {
            int firstIndex = i * 2;
            int secondIndex = i * 2 + 1;
            int high = hexval(data.charAt(firstIndex)) * 16;
            int low = hexval(data.charAt(secondIndex));
            result[i] = (byte) (high + low);
        }
        return result;
    }

    public String byte2string(byte[] data) {
        String result = "";
        for (int i = 0; i < data.length; ++i) {
            byte x = data[i];
            result = result + byte2string(x);
        }
        return result;
    }

    public static String byte2string(byte x) {
        String result = "";
        result = result + "0123456789abcdef".charAt((x >> 4) & 0x0F);
        result = result + "0123456789abcdef".charAt(x & 0x0F);
        return result;
    }

    public String cryptLibEncryptMessage(String plainText, String key, int entityType, String entityID) {
        try {
            if (AppSocket.encryptionType == 0) {
                return plainText;

            }

            if (AppSocket.encryptionType != 2) {
                JSONObject keyData = AES256.addExtraEncrypt(E2EConstant.getInstance().constructKey(AppSocket.encryptionType, key), "");

                String iv = E2EConstant.getInstance().consturctIv(key, AppSocket.encryptionType);


                String encMessage = E2EConstant.getInstance().encrypteE2E(keyData.optString("key"), iv, plainText, keyData.getString("salt"));
                return encMessage;
            } else {

                JSONObject keyDataNew = new JSONObject();

                if (AppSocket.e2eObjectData.has(entityType + "_" + entityID)) {
                    keyDataNew = AppSocket.e2eObjectData.optJSONObject(entityType + "_" + entityID);
                } else {
                    JSONObject getThePublicAndPrivate = getThePublicAndPrivate(entityType, entityID);
                    if (getThePublicAndPrivate.optString("public_key") != null && !getThePublicAndPrivate.optString("public_key").trim().isEmpty() && !getThePublicAndPrivate.optString("public_key").equals("null")) {
                        PublicKey publicKey = E2EConstant.getInstance().getThePublicKeyFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("public_key")), Base64.NO_WRAP));
                        PrivateKey privateKey = null;
                        if (entityType == 1) {
                            privateKey = (PrivateKey) AppSocket.e2eObjectData.optJSONObject("self").opt("private_key");
                        } else {
                            privateKey = E2EConstant.getInstance().getThePrivateFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("private_key")), Base64.NO_WRAP));
                        }
                        String keyOne = E2EConstant.getInstance().generateSharedSecurityKey(privateKey, publicKey);
                        String keyTwo = E2EConstant.getInstance().constructKey(AppSocket.encryptionType, keyOne);
                        String iv = E2EConstant.getInstance().consturctIv(keyOne, AppSocket.encryptionType);
                        keyDataNew.put("public_key", publicKey);
                        keyDataNew.put("private_key", privateKey);
                        keyDataNew.put("secretKeyBase64", keyOne);
                        keyDataNew.put("securityKey", keyTwo);
                        keyDataNew.put("iv", iv);
                        AppSocket.e2eObjectData.put(entityType + "_" + entityID, keyDataNew);
                    } else {
                        // No public key yet: ask the application handler to run the key exchange
                        if (HandlerHolder.applicationHandler != null) {
                            JSONObject object = new JSONObject();
                            object.put("plainText", plainText);
                            object.put("key", key);
                            object.put("entityType", entityType);
                            object.put("entityID", entityID);
                            object.put("encryptOrdecrypt", 0);
                            HandlerHolder.applicationHandler.obtainMessage(2003, object).sendToTarget();
                        }
                        return null;
                    }

                }
                if (keyDataNew != null) {
                    JSONObject keyData = AES256.addExtraEncrypt(keyDataNew.optString("securityKey"), "");


                    String encMessage = E2EConstant.getInstance().encrypteE2E(keyData.optString("key"), keyDataNew.optString("iv"), plainText, keyData.optString("salt"));
                    return encMessage;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getThePublicAndPrivate(int entityType, String entityID) {
        try {
            if (entityType == 1) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("public_key", ConversationTable.getInstance(AppSocket.context).getTheUserPublickey(entityID));
                jsonObject.put("private_key", AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", ""));
                return jsonObject;
            } else {
                return ConversationTable.getInstance(AppSocket.context).getTheGroupPublickey(entityID);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        return new JSONObject();
    }

    public String cryptLibDecryptMessage(String encryptStr, String key, int entityType, String entityID, int messageType, String messageId) {
        try {
            if (AppSocket.encryptionType == 0) {
                return encryptStr;
            }
            if (encryptStr == null || encryptStr.trim().isEmpty() || encryptStr.trim().equals("null")) {
                return "";
            }
            if (isServerMessage(messageType)) {
                return encryptStr;
            }
            String decryptStr = null;
            if (AppSocket.encryptionType != 2) {
                String keyString = E2EConstant.getInstance().constructKey(AppSocket.encryptionType, key);

                decryptStr = E2EConstant.getInstance().decryptE2eMessage(encryptStr, keyString);
            } else {
                JSONObject keyDataNew = new JSONObject();
                if (AppSocket.e2eObjectData.has(entityType + "_" + entityID)) {
                    keyDataNew = AppSocket.e2eObjectData.optJSONObject(entityType + "_" + entityID);
                } else {
                    JSONObject getThePublicAndPrivate = getThePublicAndPrivate(entityType, entityID);

                    if (getThePublicAndPrivate.optString("public_key") == null || getThePublicAndPrivate.optString("public_key").trim().isEmpty() || getThePublicAndPrivate.optString("public_key").equals("null")) {
                        // No public key yet: ask the application handler to run the key exchange
                        if (HandlerHolder.applicationHandler != null) {
                            JSONObject object = new JSONObject();
                            object.put("plainText", encryptStr);
                            object.put("key", key);
                            object.put("entityType", entityType);
                            object.put("entityID", entityID);
                            object.put("message_type", messageType);
                            object.put("encryptOrdecrypt", 1);
                            object.put("message_id", messageId);
                            HandlerHolder.applicationHandler.obtainMessage(2003, object).sendToTarget();
                        }
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    PublicKey publicKey = E2EConstant.getInstance().getThePublicKeyFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("public_key")), Base64.NO_WRAP));
                    PrivateKey privateKey = null;
                    if (getThePublicAndPrivate.optString("private_key") == null || getThePublicAndPrivate.optString("private_key").trim().isEmpty() || getThePublicAndPrivate.optString("private_key").trim().equals("null")) {
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    if (entityType == 1) {
                        try {
                            privateKey = (PrivateKey) AppSocket.e2eObjectData.optJSONObject("self").opt("private_key");
                        } catch (Exception e) {
                            privateKey = getPrivateKey();
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            privateKey = E2EConstant.getInstance().getThePrivateFromBytes(Base64.decode(AES256.decrypt(getThePublicAndPrivate.optString("private_key")), Base64.NO_WRAP));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (privateKey == null || publicKey == null) {
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    String keyOne = E2EConstant.getInstance().generateSharedSecurityKey(privateKey, publicKey);
                    if (keyOne == null || keyOne.trim().isEmpty() || keyOne.equals("null")) {
                        decryptStr = encryptStr;
                        return decryptStr;
                    }
                    String keyTwo = E2EConstant.getInstance().constructKey(AppSocket.encryptionType, keyOne);
                    String iv = E2EConstant.getInstance().consturctIv(keyOne, AppSocket.encryptionType);
                    keyDataNew.put("public_key", publicKey);
                    keyDataNew.put("private_key", privateKey);
                    keyDataNew.put("secretKeyBase64", keyOne);
                    keyDataNew.put("securityKey", keyTwo);
                    keyDataNew.put("iv", iv);
                    AppSocket.e2eObjectData.put(entityType + "_" + entityID, keyDataNew);
                }

                if (keyDataNew != null) {

                    decryptStr = E2EConstant.getInstance().decryptE2eMessage(encryptStr, keyDataNew.optString("securityKey"));
                }

            }
            return decryptStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private PrivateKey getPrivateKey() {
        try {
            JSONObject keyDataNew = new JSONObject();
            PrivateKey privateKey = null;
            try {
                privateKey = E2EConstant.getInstance().getThePrivateFromBytes(Base64.decode(AES256.decrypt(AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", "")), Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (privateKey != null) {
                keyDataNew.put("private_key", privateKey);
                AppSocket.e2eObjectData.put("self", keyDataNew);
            }
            return privateKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean getTheBurnoutUserAvailable(String userId, int type) {
        try {
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (userId != null && AppSocket.activeBurnOutUsersList.get(i).getEntityId() != null && AppSocket.activeBurnOutUsersList.get(i).getEntityId().trim().equals(userId.trim()) && AppSocket.activeBurnOutUsersList.get(i).getStatus() == 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public boolean getTheLocationTrackingUserAvailable(String userId) {
        try {
            if (AppSocket.activeLocationTrackingUsersList != null && AppSocket.activeLocationTrackingUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                    if (userId != null && AppSocket.activeLocationTrackingUsersList.get(i).getEntityId() != null && AppSocket.activeLocationTrackingUsersList.get(i).getStatus() == 1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean getTheBurnoutUserPendingAvailable(String userId, int type) {
        try {
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().trim().equals(userId.trim()) && AppSocket.activeBurnOutUsersList.get(i).getStatus() == 2) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean getTheLocationTrackingUserPendingAvailable(String userId, int type) {
        try {
            if (AppSocket.activeLocationTrackingUsersList != null && AppSocket.activeLocationTrackingUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                    if (AppSocket.activeLocationTrackingUsersList.get(i).getEntityId().trim().equals(userId.trim()) && AppSocket.activeLocationTrackingUsersList.get(i).getStatus() == 2) {
                        return true;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void clearTheBurnoutNotification(String userId, Context context, boolean isLocationSharing) {
        try {
            if (userId != null && !userId.trim().isEmpty() && !userId.trim().equals("null")) {
                NotificationManager manager = Notifcationmanager.getNotifcationManager(context);
                if (AppSocket.jsonArray != null && AppSocket.jsonArray.length() > 0) {
                    for (int i = 0; i < AppSocket.jsonArray.length(); i++) {
                        if (AppSocket.jsonArray.optJSONObject(i).optString("user_id").equals(userId) && AppSocket.jsonArray.optJSONObject(i).optBoolean("locationTracking") == isLocationSharing) {
                            manager.cancel(AppSocket.jsonArray.optJSONObject(i).optInt("notification_id"));
                            AppSocket.jsonArray.remove(i);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
