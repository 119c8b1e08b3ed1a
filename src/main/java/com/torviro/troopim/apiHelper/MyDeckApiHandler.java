/*
 * Posts a JSON body to a URL on a background thread and returns the response text, or null. Six
 * upload metadata fields are copied from that body into X- request headers. doInBackground picks
 * HTTPS or plain HTTP from the URL text and uses the KeyPinStore SSL context's socket factory on
 * API level 21 and below. It then calls apiConnections or apiConnection, which repeat the same
 * steps for their connection type. Unlike ApiHandler, the body is JSON text rather than form data,
 * and failures are only printed.
 */
package com.torviro.troopim.apiHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.KeyPinStore;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class MyDeckApiHandler extends AsyncTask<String, Void, String> {

    Context context;

    public MyDeckApiHandler(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // Index 0 is the URL and index 1 the JSON text; a missing index is caught and null is
            // returned.
            String data = strings[1];
            String api = strings[0];
            URL urlObj = new URL(api);
            String result;
            if (urlObj.toString().contains("https://")) {
                HttpsURLConnection httpsURLConnection;
                // On API level 21 and below the pinned context's factory replaces the default one
                // for this connection.
                if (Build.VERSION.SDK_INT <= 21) {
                    KeyPinStore keyPinStore = KeyPinStore.getInstance();
                    SSLContext context = keyPinStore.getContext();
                    SSLSocketFactory ssf = context.getSocketFactory();
                    httpsURLConnection = (HttpsURLConnection) urlObj.openConnection();
                    httpsURLConnection.setSSLSocketFactory(ssf);
                } else {
                    httpsURLConnection = (HttpsURLConnection) urlObj.openConnection();
                }
                result = apiConnections(api, httpsURLConnection, data);
            } else {
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlObj.openConnection();
                result = apiConnection(api, httpURLConnection, data);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String apiConnection(String api, HttpURLConnection conn, String data) {
        String result = null;
        try {
            // The body must parse as JSON; if parsing yields null, the optString calls below throw
            // and the request is never sent.
            JSONObject object = Helper.stringToJsonObject(data);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            // optString turns a missing key into an empty string, so each absent field goes out as
            // an empty header value. For {"X-Chunks-Quantity":3} that header is 3 and the other
            // five are empty.
            conn.setRequestProperty("X-Content-Length", object.optString("X-Content-Length"));
            conn.setRequestProperty("X-Content-Name", object.optString("X-Content-Name"));
            conn.setRequestProperty("X-Chunks-Quantity", object.optString("X-Chunks-Quantity"));
            conn.setRequestProperty("X-Folder-Id", object.optString("X-Folder-Id"));
            conn.setRequestProperty("X-Relative-Path", object.optString("X-Relative-Path"));
            conn.setRequestProperty("X-User-Id", object.optString("X-User-Id"));

            // Ping URLs get 60000 ms for both connect and read; all other URLs set only the
            // connect timeout.
            if (api.contains("company/ping")) {
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
            } else {
                conn.setConnectTimeout(60000);
            }
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8) //== UTF-8
            );

            // The whole JSON text, including the keys already copied into headers, is written as
            // the UTF-8 body.
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            // An error status makes getInputStream throw, leaving result null; no handshake
            // message is posted from this class.
            StringBuilder builder = InputStreamToStringBuilder.inputStreamToString(conn.getInputStream());
            result = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection on success and on failure.
            conn.disconnect();
        }
        return result;
    }

    /**
     * HTTPS counterpart of apiConnection, with the same header, timeout and body handling, on a
     * connection whose socket factory doInBackground has already set.
     */
    private String apiConnections(String api, HttpsURLConnection conn, String data) {
        String result = null;
        try {
            JSONObject object = Helper.stringToJsonObject(data);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("X-Content-Length", object.optString("X-Content-Length"));
            conn.setRequestProperty("X-Content-Name", object.optString("X-Content-Name"));
            conn.setRequestProperty("X-Chunks-Quantity", object.optString("X-Chunks-Quantity"));
            conn.setRequestProperty("X-Folder-Id", object.optString("X-Folder-Id"));
            conn.setRequestProperty("X-Relative-Path", object.optString("X-Relative-Path"));
            conn.setRequestProperty("X-User-Id", object.optString("X-User-Id"));

            if (api.contains("company/ping")) {
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
            } else {
                conn.setConnectTimeout(60000);
            }
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8) //== UTF-8
            );
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            StringBuilder builder = InputStreamToStringBuilder.inputStreamToString(conn.getInputStream());
            result = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
