/*
 * Holds one member's delivery details for a message: display name, colour, avatar, the sent,
 * delivered and read times, a user id and two read-receipt integers. Each is read and written
 * through its own plain getter and setter.
 */
package com.torviro.troopim.activity.chat.singleChat.model;

public class MessageInfoModel {

    private String memberName;
    private String memberColor;
    private String memberAvatar;
    /**
     * The times are kept as the strings supplied. Nothing here parses, compares or orders them.
     */
    private String memberReadAt;
    private String memberSentAt;
    private String memberDeiveredAt;

    private String userId;

    /**
     * Both receipt values are plain ints with no range check. Nothing here ties them to a
     * ChatMessage.
     */
    private int isReadReceipt;
    private int readReceiptStatus;

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public void setMemberColor(String memberColor) {
        this.memberColor = memberColor;
    }

    public void setMemberAvatar(String memberAvatar) {
        this.memberAvatar = memberAvatar;
    }

    public void setMemberReadAt(String memberReadAt) {
        this.memberReadAt = memberReadAt;
    }

    public String getMemberName() {
        return memberName;
    }

    public String getMemberColor() {
        return memberColor;
    }

    public String getMemberAvatar() {
        return memberAvatar;
    }

    public String getMemberReadAt() {
        return memberReadAt;
    }

    public void setMemberDeiveredAt(String memberDeiveredAt) {
        this.memberDeiveredAt = memberDeiveredAt;
    }


    public String getMemberDeiveredAt() {
        return memberDeiveredAt;
    }

    public void setMemberSentAt(String memberSentAt) {
        this.memberSentAt = memberSentAt;
    }

    public String getMemberSentAt() {
        return memberSentAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setIsReadReceipt(int isReadReceipt) {
        this.isReadReceipt=isReadReceipt;
    }

    public int getIsReadReceipt() {
        return isReadReceipt;
    }

    public void setReadReceiptStatus(int readReceiptStatus) {
        this.readReceiptStatus=readReceiptStatus;
    }

    public int getReadReceiptStatus() {
        return readReceiptStatus;
    }
}
