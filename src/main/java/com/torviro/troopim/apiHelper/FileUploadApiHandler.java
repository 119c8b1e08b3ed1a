/*
 * Finishes a prepared multipart upload on a background thread and returns the server's reply text.
 * The caller builds the MultipartUtility with its file parts and passes it in. doInBackground then
 * appends the auth and platform fields read from the app's private preferences and calls finish,
 * so all file parts must be added before the task runs.
 */
package com.torviro.troopim.apiHelper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.torviro.troopim.Helper.Constants;
import com.torviro.troopim.Helper.Values;

public class FileUploadApiHandler extends AsyncTask<String, Void, String> {

    SharedPreferences sp;
    MultipartUtility multipart;


    public FileUploadApiHandler(Context context, MultipartUtility multipart) {
        sp = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        this.multipart = multipart;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String output = null;
        try {
            // Logged-in users send their stored user id and token; otherwise the fixed API key
            // from Constants is sent as the token. A missing uuid_number passes null as the
            // user_id value.
            if (sp != null && sp.getBoolean("loginStatus", false)) {
                multipart.addFormField("user_id", sp.getString("uuid_number", null));
                multipart.addFormField("token", sp.getString("multidency_token", ""));
            } else {
                multipart.addFormField("token", Constants.API_SECURITY_KEY);
            }
            multipart.addFormField("platform", String.valueOf(Values.PLATFORM_ANDROID));
            // An end field with a null value is appended last, just before finish.
            multipart.addFormField("end", null);
            // finish produces the result; any exception along the way leaves output null.
            output = multipart.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
