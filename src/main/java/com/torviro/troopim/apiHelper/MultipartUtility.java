/*
 * Opens the POST connection in the constructor, then writes each part straight to the request
 * stream as addFormField and addFilePart are called. finish closes the body and reads the reply.
 * The text writer and the raw output stream share one connection, so text is flushed before file
 * bytes go to the raw stream. Calls must come in order: construct, add parts, then finish once,
 * after which the writer is closed.
 */
package com.torviro.troopim.apiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST to one URL. Fields and files are streamed as they are added, and
 * finish() returns the server's reply.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Each request gets its own boundary string, which frames every part and ends the body.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects at once, so the constructor already reaches the
        // network and can throw IOException.
        outputStream = httpConn.getOutputStream();
        // Auto-flush acts only on println, printf and format, not on append, which is why the add
        // methods flush by hand.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is sent as the text "null".
        writer.append(String.valueOf(value)).append(LINE_FEED);
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        // The type is guessed from the file name's extension. When no type is known, the header
        // reads "null".
        writer.append("Content-Type: ").append(String.valueOf(URLConnection.guessContentTypeFromName(fileName))).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The part headers must reach the stream before the raw bytes, or they would end up after
        // the file data.
        writer.flush();
        try (FileInputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }
        // A CRLF ends the file data, so the next boundary starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the reply body. A non-200 status throws.
     */
    public String finish() throws IOException {
        // Writes a blank line, then the closing boundary with its trailing "--". Closing the
        // writer ends the request body.
        writer.append(LINE_FEED).flush();
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();
        try {
            int status = httpConn.getResponseCode();
            // Any status other than 200 throws, including other 2xx codes such as 201.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            String response = InputStreamToStringBuilder.inputStreamToString(httpConn.getInputStream()).toString();
            return response;
        } finally {
            // Disconnect runs both on success and after the status exception.
            httpConn.disconnect();
        }
    }
}
