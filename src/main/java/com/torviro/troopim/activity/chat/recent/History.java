/*
 * Holds one mutable row of a chat list. A row carries a message with its id, text, type, status,
 * attachment and timestamp, and the entity it belongs to (id, name, picture, type). It also
 * carries sender and receiver details, unread counts, and display state such as typing, online,
 * pinned, selected, list-header and search-result markers. Many fields are public as well as
 * having accessors, so callers may read or write either way. setMessage is the only setter with
 * logic: it stores the text and may derive isYouTubeUrl from it, and compareTo sorts rows by
 * parsed timestamp with the greater value first.
 */
package com.torviro.troopim.activity.chat.recent;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;

import org.json.JSONObject;

public class History implements Comparable<History>{
    /**
     * id and messageId are separate strings. message is normally written through
     * setMessage(String,int), since there is no single-argument setter, and a direct write to this
     * public field skips the isYouTubeUrl update.
     */
    public String id, messageId, message;
    public int entityType;
    public String entityId, entityName,
             entityPic, groupMsgSentUserName;
    /**
     * unreadCount is separate from unreadReadReceiptCount; setUnreadReadReceiptCount writes only
     * the latter.
     */
    public int messageType, messageStatus, unreadCount;
    public String attachment;
    /**
     * Kept as the raw string; compareTo parses it through TimeHelper on every comparison rather
     * than caching a parsed value.
     */
    public String timeStamp;
    public boolean mine;
    public boolean online;
    public boolean typing;
    public boolean selected;
    /**
     * isPined and pinValue are independent flags with their own setters, and nothing in this class
     * keeps them in step.
     */
    public boolean isPined;
    public boolean pinValue;
    public String typingText;
    public String headerTitle;
    public String searchString;
    /**
     * isListHeader, headerTitle and listIndex let header rows share a list with message rows; this
     * class only stores them.
     */
    public boolean isListHeader;
    public boolean isSearchResult;
    public int listIndex;
    /**
     * Private fields from here on are reached only through their accessors. The int flags such as
     * isReply, isSync, isRead, isDelivered and attachmentDownloaded are stored exactly as given,
     * with no range check.
     */
    private String messageSenderId;
    private String messageReceiverId;
    private int isReply;
    private int originalMsgId;
    private int isDelivered;
    private String createdAt;
    private String updatedAt;
    /**
     * snederName is a different field from senderName, which is declared at the end of the class;
     * each has its own accessors, and writing one leaves the other unchanged.
     */
    private String snederName;
    private String receiverName;
    private String receiverProfilePic;
    private int isSync;
    private String memberColor;
    private int isRead;
    private int attachmentDownloaded;
    /**
     * Separate from messageSenderId; setSenderId and setsenderId both write this field.
     */
    private String senderId;
    private String caption;
    private boolean isDnd;
    private boolean isYouTubeUrl;

    /**
     * Writes the public edittedAt field declared just below; the getter keeps the edittedAt
     * spelling.
     */
    public void setEditedAt(String edittedAt) {
        this.edittedAt = edittedAt;
    }

    public String getEdittedAt() {
        return edittedAt;
    }

    public String edittedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityPic() {
        return entityPic;
    }

    public void setEntityPic(String entityPic) {
        this.entityPic = entityPic;
    }

    public String getGroupMsgSentUserName() {
        return groupMsgSentUserName;
    }

    public void setGroupMsgSentUserName(String groupMsgSentUserName) {
        this.groupMsgSentUserName = groupMsgSentUserName;
    }

    public String getMessage() {
        return message;
    }

    public int getIsReply() {
        return isReply;
    }

    public int getOriginalMsgId() {
        return originalMsgId;
    }

    public String getMemberColor() {
        return memberColor;
    }

    public int getAttachmentDownloaded() {
        return attachmentDownloaded;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * isDnd and getIsDnd read the same field, and setDnd and setIsDnd both write it.
     */
    public boolean isDnd() {
        return isDnd;
    }

    public void setDnd(boolean dnd) {
        isDnd = dnd;
    }

    /**
     * Reflects the last value derived by setMessage or set directly through setIsYouTubeUrl or
     * setYouTubeUrl.
     */
    public boolean isYouTubeUrl() {
        return isYouTubeUrl;
    }

    /**
     * Stores the text and, for any messageType except 24, may update isYouTubeUrl. A non-blank
     * string that is not the literal null and that Helper reports as valid JSON is parsed, and the
     * flag takes its is_available value, false when the key is absent: type 1 with
     * {"is_available":true} sets it true. Otherwise, text containing youtube, embed or watch is
     * checked by Helper.isYoutubeUrl. In every other case the flag keeps its previous value.
     */
    public void setMessage(String message,int messageType) {
        try{
            // Type 24 skips all parsing and leaves the flag as it was.
            if(messageType==24){
                this.message=message;
            }else {
                // The trim checks come first, so blank input and the text null never reach
                // isJSONValid or the JSON parser.
                if(message!=null && !message.trim().isEmpty() && !message.trim().equals("null") && Helper.getInstance().isJSONValid(message)){
                    // If this constructor throws, control jumps to the catch before the assignment
                    // below, so message keeps its old value.
                    JSONObject jsonObject=new JSONObject(message);
                    if(jsonObject!=null && jsonObject.optBoolean("is_available")){
                        setIsYouTubeUrl(true);
                    }else
                        setIsYouTubeUrl(false);
                    this.message=message;
                }else if(message!=null && !message.isEmpty() && (message.contains("youtube") || message.contains("embed") || message.contains("watch")) ){
                    setIsYouTubeUrl(Helper.getInstance().isYoutubeUrl(message));
                    this.message=message;
                }else
                    this.message=message;
            }
        }catch (Exception e){
            // The exception is printed and swallowed, so callers get no sign that the text or the
            // flag was not updated.
            e.printStackTrace();
        }

    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isMine() {
        return mine;
    }

    public void setMine(boolean mine) {
        this.mine = mine;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPined() {
        return isPined;
    }

    public void setPined(boolean pined) {
        isPined = pined;
    }

    public boolean isPinValue() {
        return pinValue;
    }

    public void setPinValue(boolean pinValue) {
        this.pinValue = pinValue;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public boolean isListHeader() {
        return isListHeader;
    }

    public void setListHeader(boolean listHeader) {
        isListHeader = listHeader;
    }

    public boolean isSearchResult() {
        return isSearchResult;
    }

    public void setSearchResult(boolean searchResult) {
        isSearchResult = searchResult;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public String getTypingText() {
        return typingText;
    }

    public void setTypingText(String typingText) {
        this.typingText = typingText;
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    /**
     * Compares the argument against this row, reversing the natural order of the parsed values: if
     * this row's parsed timestamp is greater than msg's, the result is negative and this row sorts
     * first. Both timestamps are parsed again on every call.
     */
    @Override
    public int compareTo(History msg) {
        return TimeHelper.getInstance().getCalenderFormat(msg.getTimeStamp()).compareTo(TimeHelper.getInstance().getCalenderFormat(this.getTimeStamp()));
    }


    public void setMessageSenderId(String messageSenderId) {
        this.messageSenderId = messageSenderId;
    }

    public void setMessageReceiverId(String messageReceiverId) {
        this.messageReceiverId = messageReceiverId;
    }

    public void setIsReply(int isReply) {
        this.isReply = isReply;
    }

    public void setOriginalMsgId(int originalMsgId) {
        this.originalMsgId = originalMsgId;
    }

    public void setIsSync(int isSync) {
        this.isSync = isSync;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIsDelivered(int isDelivered) {
        this.isDelivered = isDelivered;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setSnederName(String snederName) {
        this.snederName = snederName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverProfilePic(String receiverProfilePic) {
        this.receiverProfilePic = receiverProfilePic;
    }

    public void setMemberColor(String memberColor) {
        this.memberColor = memberColor;
    }

    public String getMessageSenderId() {
        return messageSenderId;
    }

    public String getMessageReceiverId() {
        return messageReceiverId;
    }

    public String getSnederName() {
        return snederName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverProfilePic() {
        return receiverProfilePic;
    }

    public int getIsSync() {
        return isSync;
    }

    public int getIsRead() {
        return isRead;
    }

    public int getIsDelivered() {
        return isDelivered;
    }

    public void setAttachmentDownloaded(int attachmentDownloaded) {
        this.attachmentDownloaded = attachmentDownloaded;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public String toString() {
        // Builds a debug string from most fields. Of the fields declared at the end of the class,
        // only status, userActive and isBurnoutUser are included, and edittedAt is left out as
        // well.
        return "History{" +
                "id='" + id + '\'' +
                ", messageId='" + messageId + '\'' +
                ", message='" + message + '\'' +
                ", entityType=" + entityType +
                ", entityId='" + entityId + '\'' +
                ", entityName='" + entityName + '\'' +
                ", entityPic='" + entityPic + '\'' +
                ", groupMsgSentUserName='" + groupMsgSentUserName + '\'' +
                ", messageType=" + messageType +
                ", messageStatus=" + messageStatus +
                ", unreadCount=" + unreadCount +
                ", attachment='" + attachment + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", mine=" + mine +
                ", online=" + online +
                ", typing=" + typing +
                ", selected=" + selected +
                ", isPined=" + isPined +
                ", pinValue=" + pinValue +
                ", typingText='" + typingText + '\'' +
                ", headerTitle='" + headerTitle + '\'' +
                ", searchString='" + searchString + '\'' +
                ", isListHeader=" + isListHeader +
                ", isSearchResult=" + isSearchResult +
                ", listIndex=" + listIndex +
                ", messageSenderId='" + messageSenderId + '\'' +
                ", messageReceiverId='" + messageReceiverId + '\'' +
                ", isReply=" + isReply +
                ", originalMsgId=" + originalMsgId +
                ", isSync=" + isSync +
                ", isRead=" + isRead +
                ", isDelivered=" + isDelivered +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", snederName='" + snederName + '\'' +
                ", receiverName='" + receiverName + '\'' +
                ", receiverProfilePic='" + receiverProfilePic + '\'' +
                ", memberColor='" + memberColor + '\'' +
                ", attachmentDownloaded=" + attachmentDownloaded +
                ", senderId='" + senderId + '\'' +
                ", caption='" + caption + '\'' +
                ", isDnd=" + isDnd +
                ", isYouTubeUrl=" + isYouTubeUrl +
                ", status=" + status +
                ", userActive=" + userActive +
                ", isBurnoutUser=" + isBurnoutUser +
                '}';
    }

    /**
     * Lower-case alias of setSenderId; both write senderId, just as getsenderId and getSenderId
     * both read it.
     */
    public void setsenderId(String senderId) {
        this.senderId=senderId;
    }

    public String getsenderId() {
        return senderId;
    }

    public void setCaption(String caption) {
        this.caption=caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setIsDnd(boolean isDnd) {
        this.isDnd=isDnd;
    }

    public boolean getIsDnd() {
        return isDnd;
    }

    /**
     * setIsYouTubeUrl and setYouTubeUrl write the same field; setMessage uses this one.
     */
    public void setIsYouTubeUrl(boolean isYouUrl) {
        this.isYouTubeUrl=isYouUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status=status;
    }

    public boolean isBurnoutUser() {
        return isBurnoutUser;
    }

    public void setYouTubeUrl(boolean youTubeUrl) {
        isYouTubeUrl = youTubeUrl;
    }

    public boolean isUserActive() {
        return userActive;
    }

    public void setUserActive(boolean userActive) {
        this.userActive = userActive;
    }

    /**
     * setIsBurnoutUser and setBurnoutUser are interchangeable writers of isBurnoutUser.
     */
    public void setIsBurnoutUser(boolean isBurnoutUser) {
        this.isBurnoutUser=isBurnoutUser;
    }

    public int getIsFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(int isFavourite) {
        this.isFavourite=isFavourite;
    }

    public boolean isOrangeMember() {
        return isOrangeMember;
    }

    /**
     * setisOrangeMember and setOrangeMember both write isOrangeMember; likewise setOrangeGroup and
     * setisOrangeGroup both write isOrangeGroup.
     */
    public void setisOrangeMember(boolean orangeMember) {
        isOrangeMember = orangeMember;
    }

    public void setBurnoutUser(boolean burnoutUser) {
        isBurnoutUser = burnoutUser;
    }

    public void setOrangeMember(boolean OrangeMember) {
        this.isOrangeMember=OrangeMember;
    }

    public boolean isOrangeGroup() {
        return isOrangeGroup;
    }

    public void setOrangeGroup(boolean orangeGroup) {
        this.isOrangeGroup=orangeGroup;
    }

    public int getIsMuted() {
        return isMuted;
    }

    public void setisOrangeGroup(boolean orangeGroup) {
        this.isOrangeGroup=orangeGroup;
    }

    public void setIsMuted(int isMuted) {
        this.isMuted=isMuted;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus=userStatus;
    }

    public int getUserStatus() {
        return userStatus;
    }

    /**
     * Writes unreadReadReceiptCount, not the unreadCount field, even though the parameter is named
     * unreadCount.
     */
    public void setUnreadReadReceiptCount(int unreadCount) {
        this.unreadReadReceiptCount=unreadCount;
    }

    public int getUnreadReadReceiptCount() {
        return unreadReadReceiptCount;
    }

    public int getRespondLaterCount() {
        return respondLaterCount;
    }

    public void setRespondLaterCount(int respondLaterCount) {
        this.respondLaterCount = respondLaterCount;
    }

    /**
     * fileName and editedFileName are kept apart; setting one leaves the other unchanged.
     */
    public void setFileName(String text) {
        this.fileName=text;
    }
    public String getFileName(){
        return this.fileName;
    }
    public void setEditedFileName(String text) {
        this.editedFileName=text;
    }
    public String getEditedFileName(){
        return this.editedFileName;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public void setIsGlobalUser(int isGlobalUser) {
        this.isGlobalUser=isGlobalUser;
    }

    public int getIsGlobalUser() {
        return isGlobalUser;
    }

    public void setUnitId(int unitId) {
        this.unitId=unitId;
    }
    
    public int getUnitId() {
        return unitId;
    }

    public void setSenderName(String senderName) {
        this.senderName=senderName;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded=isDownloaded;
    }
    
    public int getIsDownloaded() {
        return isDownloaded;
    }

    /**
     * Stored and returned as a string with no parsing or format check.
     */
    public void setTotalMediaDurationTime(String totalMediaDurationTime) {
        this.totalMediaDurationTime=totalMediaDurationTime;
    }

    public String getTotalMediaDurationTime() {
        return totalMediaDurationTime;
    }

    public String getEnteredText() {
        return enteredText;
    }

    public void setEnteredText(String enteredText) {
        this.enteredText = enteredText;
    }

    /**
     * These fields back the accessors above. Java allows a method to use an instance field
     * declared later in the class, so their position has no effect on behaviour.
     */
    private String enteredText;
    private String fileName;
    private String editedFileName;
    private int unitId;
    private String senderName;
    private int isDownloaded;
    private int groupType;
    private int respondLaterCount;
    private String totalMediaDurationTime;
    private int unreadReadReceiptCount;
    private int userStatus;
    private int isMuted;
    private boolean isOrangeGroup;
    private boolean isOrangeMember;
    private boolean isBurnoutUser;
    private int isFavourite;
    private int isGlobalUser;
    private int status;
    private boolean userActive;
}
