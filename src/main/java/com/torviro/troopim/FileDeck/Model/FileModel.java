/*
 * Mutable bean in which each field has one getter and setter that store and return the value
 * unchanged. There are no checks, and each field keeps Java's default (0, 0.0, false or null)
 * until it is set. One type covers both files and folders, and isFolder marks which kind an
 * instance is. Every field is a primitive or a String, so Java serialization needs nothing more.
 */
package com.torviro.troopim.FileDeck.Model;

import java.io.Serializable;

/**
 * A file or a folder of My Deck.
 */
public class FileModel implements Serializable {

    /**
     * File and folder ids are separate fields, and both read 0 until set.
     */
    private int fileId;
    private int folderId;
    private int folderType;
    private int tabId;
    private int ancestor;
    private String descendant;
    private String fileName;
    private String folderName;
    private String filePath;
    private String fileExtention;
    private double fileSize;
    private String createdAt;
    private String tags;
    private int type;
    /**
     * progress is held as a String, not a number.
     */
    private String progress;
    /**
     * These counts start at 0 and change only through their setters; nothing here keeps them in
     * step with any list.
     */
    private int numberOfComments;
    private int numberOfFiles;
    private int numberOfFolders;
    /**
     * The booleans default to false, so a new instance reads as an unselected, not-downloaded file
     * until they are set.
     */
    private boolean isFolder;
    private boolean selected;
    private boolean downloaded;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public int getFolderType() {
        return folderType;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public int getAncestor() {
        return ancestor;
    }

    public void setAncestor(int ancestor) {
        this.ancestor = ancestor;
    }

    public String getDescendant() {
        return descendant;
    }

    public void setDescendant(String descendant) {
        this.descendant = descendant;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileExtention() {
        return fileExtention;
    }

    public void setFileExtention(String fileExtention) {
        this.fileExtention = fileExtention;
    }

    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

    public void setNumberOfComments(int numberOfComments) {
        this.numberOfComments = numberOfComments;
    }

    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    public int getNumberOfFolders() {
        return numberOfFolders;
    }

    public void setNumberOfFolders(int numberOfFolders) {
        this.numberOfFolders = numberOfFolders;
    }

    /**
     * Named getIsFolder rather than isFolder, and getSelected follows the same pattern; callers
     * use these exact names.
     */
    public boolean getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Unlike getIsFolder and getSelected, this boolean getter uses the is prefix.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

}
