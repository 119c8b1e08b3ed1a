/*
 * Posts a JSON object to a URL and parses the reply as JSON, blocking the caller until the reply
 * arrives. requestServer encodes the object with SetApiDataFormat, runs an ApiHandler on the
 * thread-pool executor and waits on get until the task finishes.
 */
package com.torviro.troopim.apiHelper;

import android.content.Context;
import android.os.AsyncTask;

import com.torviro.troopim.Helper.Helper;

import org.json.JSONObject;

public class ApiHelper {


    private static ApiHelper ourInstance = new ApiHelper();

    public static ApiHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new ApiHelper();
        }
        return ourInstance;
    }

    private ApiHelper() {
    }

    public JSONObject requestServer(Context context, JSONObject sendObject, String url) {
        JSONObject result = null;
        try {
            ApiHandler apiHandler = new ApiHandler(context);
            // The thread-pool executor lets this request run alongside other tasks; any exception
            // while encoding, running or waiting is printed and null is returned.
            String output = apiHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, SetApiDataFormat.getApiData(sendObject, context)).get();
            result = Helper.stringToJsonObject(output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
