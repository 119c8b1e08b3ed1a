package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Service of a running conference call (cattle call). The conference screens read the call's
 * state from its static fields while it runs.
 */
public class CattleCallService extends Service {

    public static String group_id = "";
    public static String callerid = "";
    public static String agenda = "";
    public static JSONObject participentObject = new JSONObject();
    public static JSONObject callerObject = new JSONObject();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
