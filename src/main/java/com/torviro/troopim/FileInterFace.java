/*
 * A base for a background task that builds a multipart request to an API URL. Each key of a JSON
 * object becomes a text form field, and the given files become file parts. One constructor takes a
 * list of paths and the other a single path; run adds the fields first, then the files.
 */
package com.torviro.troopim;

import com.torviro.troopim.apiHelper.MultipartUtility;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class FileInterFace implements Runnable {

    JSONObject object;
    List<String> filePaths;
    String filePath;

    String api;

    String attachmentKey;

    MultipartUtility multipartUtility;

    public FileInterFace(JSONObject object, List<String> filePaths, String api, String attachmentKey) {
        this.object = object;
        this.filePaths = filePaths;
        this.attachmentKey = attachmentKey;
        this.api = api;
    }

    public FileInterFace(JSONObject object, String filePath, String api, String attachmentKey) {
        this.object = object;
        this.filePath = filePath;
        this.attachmentKey = attachmentKey;
        this.api = api;
    }

    @Override
    public void run() {
        try {
            multipartUtility = new MultipartUtility(api, "UTF-8");
            // A null object adds no form fields; each value is read with getString.
            if (object != null) {
                Iterator<String> iterator = object.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    multipartUtility.addFormField(key, object.getString(key));
                }
            }
            // A non-empty list takes precedence over the single path, and its files are named
            // attachmentKey[0], attachmentKey[1] and so on.
            if (filePaths != null && filePaths.size() > 0) {
                for (int i = 0; i < filePaths.size(); i++) {
                    multipartUtility.addFilePart(attachmentKey + "[" + i + "]", new File(filePaths.get(i)));
                }
            } else if (filePath != null) {
                multipartUtility.addFilePart(attachmentKey, new File(filePath));
            }
        } catch (Exception e) {
            // A failure is logged and then rethrown unchecked, so it ends run on the calling
            // thread.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

}
