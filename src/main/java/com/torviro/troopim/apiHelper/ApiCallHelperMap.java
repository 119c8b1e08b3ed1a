/*
 * Builds a UTF-8 form body from the map on the background thread, posts it, and returns the reply
 * text. Any exception there is kept in error, and the call returns null. onPostExecute then calls
 * exactly one listener method: timeout, other failure or completion. If no listener is set, the
 * result is dropped.
 */
package com.torviro.troopim.apiHelper;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Form-encoded POST of a map of parameters. The reply reaches the listener on the main thread,
 * so the listener may be set right after execute().
 */
public class ApiCallHelperMap extends AsyncTask<Void, Void, String> {

    public interface ApiCallBackListener {
        void onCompleteTask(String result);

        void onFailedToCompleteTask(Exception exception);

        void onRequestTimeout(String message);
    }

    private final String url;
    private final Map<String, String> params;
    private ApiCallBackListener apiCallBackListener;
    private Exception error;

    public ApiCallHelperMap(Context context, String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public void setApiCallBackListener(ApiCallBackListener apiCallBackListener) {
        this.apiCallBackListener = apiCallBackListener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // "&" goes only between pairs, so {a=1, b=x y} gives a=1&b=x+y. Pair order follows
                // the map's iteration order.
                if (data.length() > 0) {
                    data.append("&");
                }
                // String.valueOf turns a null value into the text "null" rather than failing.
                data.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Allows 60 seconds each to connect and to read. Either timeout surfaces as
            // SocketTimeoutException.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(data.toString());
            // Closing the writer flushes the body before the reply is read. getInputStream throws
            // for an error status, and that exception takes the failure path.
            writer.close();
            os.close();
            return InputStreamToStringBuilder.inputStreamToString(conn.getInputStream()).toString();
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (apiCallBackListener == null) {
            return;
        }
        // Tested first because a SocketTimeoutException is also non-null, so the next branch would
        // otherwise take it.
        if (error instanceof SocketTimeoutException) {
            apiCallBackListener.onRequestTimeout(error.getMessage());
        } else if (error != null) {
            apiCallBackListener.onFailedToCompleteTask(error);
        } else {
            apiCallBackListener.onCompleteTask(result);
        }
    }
}
