/*
 * Gson fills both fields from the reply's "success" and "attachment_list" keys. A field stays null
 * when its key is absent, so callers must check before unboxing or iterating.
 */
package com.torviro.troopim.apiHelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of tm-api/messenger/upload-attachments.
 */
public class FileuploadResponce {
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("attachment_list")
    @Expose
    private List<AttachmentList> attachmentList;

    public Boolean getSuccess() {
        return success;
    }

    public List<AttachmentList> getAttachmentList() {
        return attachmentList;
    }
}
