/*
 * Holds one gallery entry as plain mutable state. Each getter returns its field unchanged, and
 * each setter stores its value with no checks, defaults or derived values. It implements
 * Serializable, so a whole entry, including the selected and downloaded UI flags, can be written
 * with Java serialization, for example as an Intent or Bundle extra. No serialVersionUID is
 * declared, so the runtime computes one from the class shape, and adding or removing fields
 * changes it.
 */
package com.torviro.troopim.activity.gallery.model;

import java.io.Serializable;

/**
 * An attachment or link of a conversation, as the media, docs and links lists show it.
 */
public class GalleryModel implements Serializable {

    /**
     * Nothing here initialises the fields, so unset String fields stay null and unset numbers stay
     * zero. Readers must allow for both.
     */
    private String id;
    private String messageID;
    private String senderid;
    private String receiverid;
    private int entity;
    private int type;
    /**
     * No rule ties path and link together: both, one or neither may be set.
     */
    private String path;
    private String link;
    private String fileName;
    private String editedFileName;
    private String fileExtention;
    /**
     * The size is kept as text exactly as given, so any arithmetic needs parsing by the caller.
     * messageMemory below is the numeric field.
     */
    private String fileSize;
    private String createdAt;
    private String comments;
    private String tags;
    private double messageMemory;
    /**
     * Progress is also text, not a number, so callers format and parse it themselves.
     */
    private String progress;
    /**
     * Both flags are false on a new instance. Because they are serialized with the data, a copied
     * entry keeps its selection and download state.
     */
    private boolean selected;
    private boolean downloaded;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getSenderid() {
        return senderid;
    }

    public void setSenderid(String senderid) {
        this.senderid = senderid;
    }

    public String getReceiverid() {
        return receiverid;
    }

    public void setReceiverid(String receiverid) {
        this.receiverid = receiverid;
    }

    public int getEntity() {
        return entity;
    }

    public void setEntity(int entity) {
        this.entity = entity;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEditedFileName() {
        return editedFileName;
    }

    public void setEditedFileName(String editedFileName) {
        this.editedFileName = editedFileName;
    }

    public String getFileExtention() {
        return fileExtention;
    }

    public void setFileExtention(String fileExtention) {
        this.fileExtention = fileExtention;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public double getMessageMemory() {
        return messageMemory;
    }

    public void setMessageMemory(double messageMemory) {
        this.messageMemory = messageMemory;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

}
