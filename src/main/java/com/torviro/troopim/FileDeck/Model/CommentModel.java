/*
 * Plain holder for one comment's ids, author name, text and time, all kept as strings, with one
 * unchecked getter and setter per field.
 */
package com.torviro.troopim.FileDeck.Model;

/**
 * A comment on a shared file or a My Deck file or folder.
 */
public class CommentModel {

    private String messageID;
    private String userid;
    private String name;
    private String commentdata;
    /**
     * Stored as a string; nothing here parses or orders it.
     */
    private String createdAt;

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommentdata() {
        return commentdata;
    }

    public void setCommentdata(String commentdata) {
        this.commentdata = commentdata;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

}
