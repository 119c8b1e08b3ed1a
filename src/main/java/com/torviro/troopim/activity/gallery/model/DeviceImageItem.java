/*
 * Carries one device picture or video as plain mutable fields with getters and setters; nothing is
 * checked or derived.
 */
package com.torviro.troopim.activity.gallery.model;

/**
 * A picture or video found on the device.
 */
public class DeviceImageItem {

    private String image;
    private String title;
    private String mimeType;
    /**
     * The size is kept as a String, so sorting or summing sizes needs parsing first.
     */
    private String fileSize;
    /**
     * isGif is stored on its own and not derived from mimeType; whoever fills the item must keep
     * the two consistent.
     */
    private boolean isGif;
    private boolean selected;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public boolean getIsGif() {
        return isGif;
    }

    public void setIsGif(boolean isGif) {
        this.isGif = isGif;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
