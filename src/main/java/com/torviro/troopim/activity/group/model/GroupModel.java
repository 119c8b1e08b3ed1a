/*
 * Plain mutable holder for one group's record: identity, display name, picture, member, admin and
 * moderator strings, an int status and active and pin flags, plus two key strings and a set of
 * message-style fields. No method checks or derives anything: each setter stores its argument as
 * given and each getter returns the stored value, so null strings and any int pass through
 * unchanged. The first block of fields is public, so direct field writes and the accessors read
 * and change the same state.
 */
package com.torviro.troopim.activity.group.model;

public class GroupModel {

    /**
     * members, admin and moderatores are each held as a single String; this class does no parsing
     * or splitting of them.
     */
    public String id,name,pic,members,admin,moderatores,groupId;
    public int status;
    public boolean active,pin;
    /**
     * pk and publicKey are separate fields with separate accessors; setting one leaves the other
     * untouched.
     */
    private String pk;
    private String publicKey;

    /**
     * These ints and the strings on the next declaration have setters but no getters here, and no
     * method in this class reads them.
     */
    private int senderId,receiverId,message,attachment,isGroup,isRead,isSync,isDelivered,messageType,message_id;

    private String createedAt,updatedAt,memberNAme,isDownloaded,memberColor,createdBy;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    /**
     * Returns the same int status field as getStatus, despite the boolean-style name.
     */
    public int isStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getModeratores() {
        return moderatores;
    }

    public void setModeratores(String moderatores) {
        this.moderatores = moderatores;
    }

    public int getStatus() {
        return status;
    }

    public boolean isPin() {
        return pin;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public void setMessage(int message) {
        this.message = message;
    }

    public void setAttachment(int attachment) {
        this.attachment = attachment;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    public void setIsDelivered(int isDelivered) {
        this.isDelivered = isDelivered;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Writes the field spelled createedAt; the setter name and the field name differ.
     */
    public void setCreatedAt(String createedAt) {
        this.createedAt = createedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setMemberNAme(String memberNAme) {
        this.memberNAme = memberNAme;
    }

    public void setIsDownloaded(String isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public void setMemberColor(String memberColor) {
        this.memberColor = memberColor;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Defaults to false until setIsOrangeGroup is called, and is read back through
     * getIsOrangeGroup.
     */
    private boolean isOrangeGroup;

    public void setIsOrangeGroup(boolean isOrangeGroup) {
        this.isOrangeGroup = isOrangeGroup;
    }

    public boolean getIsOrangeGroup() {
        return isOrangeGroup;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getPk() {
        return pk;
    }
}
