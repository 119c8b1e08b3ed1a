package com.torviro.troopim.apiHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One uploaded file of the upload-attachments reply: the stored file path and its size.
 */
public class AttachmentList {
    @SerializedName("file")
    @Expose
    private String file;
    @SerializedName("file_size")
    @Expose
    private String fileSize;

    public String getFile() {
        return file;
    }

    public String getFileSize() {
        return fileSize;
    }
}
