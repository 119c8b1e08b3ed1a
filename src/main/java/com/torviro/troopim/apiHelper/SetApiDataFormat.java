/*
 * Turns a JSON object into a URL-encoded form string after adding the fields that every request
 * carries. Login state in the app's private preferences decides what is added: the fixed API key
 * as token, or the stored access token as Authorization, which ApiHandler later lifts into a
 * Bearer header.
 */
package com.torviro.troopim.apiHelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.torviro.troopim.Helper.Constants;
import com.torviro.troopim.Helper.Values;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

public class SetApiDataFormat {

    public static String getApiData(JSONObject object, Context context) {
        String data = null;
        SharedPreferences sp = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        try {
            // A null input becomes an empty object, so even a null object yields the auth,
            // platform and device_type pairs.
            if (object == null) {
                object = new JSONObject();
            }
            if (!sp.getBoolean("loginStatus", false)) {
                object.put("token", Constants.API_SECURITY_KEY);
            } else {
                object.put("Authorization", sp.getString("access_token", ""));
            }
            object.put("platform", Values.PLATFORM_ANDROID);
            object.put("device_type", Values.DEVICE_TYPE_ANDROID);
            String formData = "";

            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();

                // getString turns numbers and booleans into text. Keys and values are
                // percent-encoded, so {"q":"a b"} contributes q=a+b, and pairs follow the object's
                // key order with & between them and none at the end.
                String value = object.getString(key);

                formData = formData + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                if (keys.hasNext()) {
                    formData = formData + "&";
                }
            }
            // An empty form string leaves the result null, and any exception also returns null.
            if (!formData.equals("")) {
                data = formData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
