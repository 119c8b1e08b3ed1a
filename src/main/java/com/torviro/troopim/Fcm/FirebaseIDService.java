package com.torviro.troopim.Fcm;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class FirebaseIDService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseIDService";

    String deviceToken = null;
    static volatile String deviceTokens;
    public static String token = "";
    SharedPreferences sp;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        token = s;
        sendRegistrationToServer(token);
    }

    // The listener completes asynchronously, so this returns the last token that was received.
    private String getToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                } else {
                    // Get new FCM registration token
                    deviceToken = task.getResult();
                }

            }
        });


        return deviceToken;
    }

    private void sendRegistrationToServer(String refreshedToken) {
        // A null token skips the save and the server call.
        if (refreshedToken != null) {
            try {
                sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                sp.edit().putString("fcm_token", refreshedToken).apply();
                sp.edit().putString("fcm_token", refreshedToken).apply();
                // The server is told only after login; before that the token just stays under
                // "fcm_token".
                if (sp.getBoolean("loginStatus", false)) {
                    JSONObject data = new JSONObject();
                    data.put("device_id", refreshedToken);
                    data.put("device_type", 0);
                    data.put("user_id", AppSocket.loginUserID);
                    ApiHelper.getInstance().requestServer(getApplicationContext(), data, Api.ApiStoreFcm());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getRefreshToken() {
        return getFcmToken();
    }

    /**
     * Static twin of getToken(): off the main thread it waits for the token. On the main thread,
     * where it may not wait, or when the request fails, it returns the result of an earlier call,
     * or null before any request has succeeded.
     */
    private static String getFcmToken() {
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
        tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                } else {
                    // Get new FCM registration token
                    deviceTokens = task.getResult();
                }

            }
        });


        try {
            return Tasks.await(tokenTask);
        } catch (Exception e) {
            return deviceTokens;
        }
    }
}
