/*
 * Holds one folder entry as a mutable, Serializable bean: each private field has a plain setter
 * and getter that store or return it unchanged, with no validation, copying or cross-field checks.
 * Unset fields keep Java defaults, so counts, ids and totalSize read 0, downloaded reads false and
 * the String fields read null until set. The getters and setters share only these fields, so they
 * can be called in any order.
 */
package com.torviro.troopim.FileDeck.Model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape; adding, removing
 * or retyping a field changes it and stops instances serialized before the change from being read
 * back.
 */
public class FolderModel implements Serializable {
    private String folderName;
    private int folderId;
    private String created_at;
    private int folderType;
    private double totalSize;
    private int numberOfFolders;
    private int numberOfFiles;
    private String tags;
    private int numberOfComments;
    private boolean downloaded;
    /**
     * folderAncestor is an int while folderDescendant is a String, so the two are set and read
     * through different types.
     */
    private int folderAncestor;
    private String folderDescendant;
    private int tabId;
    private String fileExtention;

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }

    public int getFolderId() {
        return folderId;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public int getFolderType() {
        return folderType;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setTotalSize(double totalSize) {
        this.totalSize = totalSize;
    }

    public double getTotalSize() {
        return totalSize;
    }

    public void setNumberOfFolders(int numberOfFolders) {
        this.numberOfFolders = numberOfFolders;
    }

    public int getNumberOfFolders() {
        return numberOfFolders;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTags() {
        return tags;
    }

    public void setNumberOfComments(int numberOfComments) {
        this.numberOfComments = numberOfComments;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setFolderAncestor(int folderAncestor) {
        this.folderAncestor = folderAncestor;
    }

    public int getFolderAncestor() {
        return folderAncestor;
    }

    public void setFolderDescendant(String folderDescendant) {
        this.folderDescendant = folderDescendant;
    }

    public String getFolderDescendant() {
        return folderDescendant;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public int getTabId() {
        return tabId;
    }

    public void setFileExtention(String fileExtention) {
        this.fileExtention = fileExtention;
    }

    public String getFileExtention() {
        return fileExtention;
    }
}
