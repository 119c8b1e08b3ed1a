/*
 * Mutable bean of sixteen fields, each with a plain getter and setter and no validation. Strings
 * stay null and ints stay 0 until set, so an unset messageType or userStatus cannot be told apart
 * from one set to 0. The accessor names follow the field names as they stand, including
 * getIStrumpet and setIStrumpet.
 */
package com.torviro.troopim.model;

/**
 * One conversation of the message notification.
 */
public class Notifications {

    private String userId;
    private String entityId;
    /**
     * An int kept beside the string entityId; nothing in this class links the two.
     */
    private int entity;
    private String senderName;
    private String groupName;
    private String userAvatar;
    private String message;
    private String newMessage;
    /**
     * Kept as text; nothing here parses it, so ordering by it compares strings, not times.
     */
    private String messageTime;
    private String attachment;
    private String trumpetMessageID;
    private int messageType;
    /**
     * A count set by the caller; nothing here increments or bounds it.
     */
    private int totalMessage;
    private int isDownloaded;
    private int userStatus;
    /**
     * Carried as given; no code here reads or checks its value.
     */
    private int iStrumpet;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public int getEntity() {
        return entity;
    }

    public void setEntity(int entity) {
        this.entity = entity;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNewMessage() {
        return newMessage;
    }

    public void setNewMessage(String newMessage) {
        this.newMessage = newMessage;
    }

    public String getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(String messageTime) {
        this.messageTime = messageTime;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getTrumpetMessageID() {
        return trumpetMessageID;
    }

    public void setTrumpetMessageID(String trumpetMessageID) {
        this.trumpetMessageID = trumpetMessageID;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getTotalMessage() {
        return totalMessage;
    }

    /**
     * Takes any int, including negatives; the getter returns it unchanged.
     */
    public void setTotalMessage(int totalMessage) {
        this.totalMessage = totalMessage;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public int getIStrumpet() {
        return iStrumpet;
    }

    public void setIStrumpet(int iStrumpet) {
        this.iStrumpet = iStrumpet;
    }

}
