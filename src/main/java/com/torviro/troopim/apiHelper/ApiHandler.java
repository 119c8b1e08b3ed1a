/*
 * Sends a form-encoded POST to a URL on a background thread and returns the response body as one
 * string, or null on failure. doInBackground takes the URL and the body and opens an HTTPS or a
 * plain HTTP connection depending on the URL text. For HTTPS on API level 21 and below it swaps in
 * the socket factory from the KeyPinStore context, then hands off to apiConnections or
 * apiConnection, which run the same request steps. An Authorization pair inside the body becomes a
 * Bearer header, and an SSL handshake failure is reported to HandlerHolder.serverConnect.
 */
package com.torviro.troopim.apiHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.torviro.troopim.HandlerHolder;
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

public class ApiHandler extends AsyncTask<String, Void, String> {

    Context context;

    public ApiHandler(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            // Index 0 is the URL and index 1 the request body; a shorter array throws here and the
            // catch below turns that into a null result.
            String data = strings[1];
            String api = strings[0];
            URL urlObj = new URL(api);
            String result;
            if (urlObj.toString().contains("https://")) {
                HttpsURLConnection httpsURLConnection;
                // On API level 21 and below the connection uses the socket factory of the
                // KeyPinStore SSL context; newer levels keep the platform default factory.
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
            // Any exception while building the URL or opening the connection ends here, and the
            // task returns null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs one POST over plain HTTP and returns the whole response text, or null if any step
     * throws. Headers and timeouts are set before getOutputStream because asking for the body
     * stream opens the connection, and after that request properties can no longer be changed.
     */
    private String apiConnection(String api, HttpURLConnection conn, String data) {
        String result = null;
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Scans the &-separated pairs for the first one containing Authorization and turns its
            // value into a Bearer header, while the pair is still sent in the body. With
            // a=1&Authorization=abc the header becomes Bearer abc; Authorization= with no value
            // splits into one part and adds no header.
            String[] pairs = data.split("&");
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].contains("Authorization")) {
                    String[] keyValue = pairs[i].split("=");
                    if (keyValue.length > 1) {
                        conn.setRequestProperty("Authorization", "Bearer " + keyValue[1]);
                    }
                    break;
                }
            }
            // Ping requests get a 60000 ms connect timeout and a 60000 ms read timeout; other
            // requests set only the connect timeout and keep the connection's default read
            // timeout.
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

            // The body is written exactly as given, UTF-8 encoded; closing the writer and the
            // stream ends the request body before the response is read.
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            // getInputStream throws for error status codes, which lands in the catch and leaves
            // result null.
            StringBuilder builder = InputStreamToStringBuilder.inputStreamToString(conn.getInputStream());
            result = builder.toString();
        } catch (Exception e) {
            // Only handshake failures are forwarded, found by searching the exception text for
            // SSLHandshake, and they go out as message what 1 carrying that text; nothing is sent
            // while the handler is null.
            if (HandlerHolder.serverConnect != null) {
                if (e.fillInStackTrace().toString().contains("SSLHandshake")) {
                    HandlerHolder.serverConnect.obtainMessage(1, e.fillInStackTrace().toString()).sendToTarget();
                }
            }
            e.printStackTrace();
        } finally {
            // Disconnect runs whether the request succeeded or threw.
            conn.disconnect();
        }
        return result;
    }

    /**
     * Applies the same request steps as apiConnection to an HTTPS connection whose socket factory
     * doInBackground has already chosen, including the handshake report on failure.
     */
    private String apiConnections(String api, HttpsURLConnection conn, String data) {
        String result = null;
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            String[] pairs = data.split("&");
            for (int i = 0; i < pairs.length; i++) {
                if (pairs[i].contains("Authorization")) {
                    String[] keyValue = pairs[i].split("=");
                    if (keyValue.length > 1) {
                        conn.setRequestProperty("Authorization", "Bearer " + keyValue[1]);
                    }
                    break;
                }
            }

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
            if (HandlerHolder.serverConnect != null) {
                if (e.fillInStackTrace().toString().contains("SSLHandshake")) {
                    HandlerHolder.serverConnect.obtainMessage(1, e.fillInStackTrace().toString()).sendToTarget();
                }
            }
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
