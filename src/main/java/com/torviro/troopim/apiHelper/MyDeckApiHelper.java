/*
 * Posts a JSON object to a URL through MyDeckApiHandler and parses the reply as JSON. The object's
 * text is sent unchanged, with no token or platform fields added, and the caller's thread blocks
 * on get until the task finishes.
 */
package com.torviro.troopim.apiHelper;

import android.content.Context;

import com.torviro.troopim.Helper.Helper;

import org.json.JSONObject;

public class MyDeckApiHelper {


    private static MyDeckApiHelper ourInstance = new MyDeckApiHelper();

    public static MyDeckApiHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new MyDeckApiHelper();
        }
        return ourInstance;
    }

    private MyDeckApiHelper() {
    }

    public JSONObject requestServer(Context context, JSONObject sendObject, String url) {
        JSONObject result = null;
        try {
            MyDeckApiHandler apiHandler = new MyDeckApiHandler(context);
            // execute uses AsyncTask's default serial executor, so this request waits behind any
            // other task started with execute. A null sendObject throws here, and the method
            // returns null.
            String output = apiHandler.execute(new String[]{url, sendObject.toString()}).get();
            result = Helper.stringToJsonObject(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
