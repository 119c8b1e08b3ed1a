/*
 * Holds one chat message as a mutable bean that chat screens and storage code fill through public
 * fields or accessors, together with flags for headers, grouping, layout spacing, uploads,
 * downloads and audio playback. Most accessors only read or write one field. setMessage and
 * setMessageAttachment also derive extra state from the value they store: a YouTube flag and an
 * attachment icon. Writing the public fields directly skips that work. The class is Serializable,
 * but its JSON and bitmap fields are transient.
 */
package com.torviro.troopim.activity.chat.singleChat.model;

import android.graphics.Bitmap;

import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Inside this class only setMessage and setMessageAttachment touch more than one field. Every
 * other setter writes just its own field, so related values such as createdAt and createdDate must
 * be kept in step by the caller.
 */
public class ChatMessage implements Serializable {

    /**
     * id, msgId, localId and androidMessageId are separate identifiers. No method here derives one
     * from another, so a caller must set whichever one it later looks messages up by.
     */
    public String id;
    public String msgId;
    public String userId;
    public String groupMsgSentBy;
    public String username;
    public int entityType;
    public String message;
    /**
     * Starts false. setMessage changes it only for types other than 1, 23 and 24; setIsYouTubeUrl
     * and setYouTubeUrl also write it.
     */
    private boolean isYouTubeUrl;
    /**
     * Never derived from the message text. Only setYoutubeVideoId fills it, so it stays null even
     * when isYouTubeUrl is true unless a caller sets it.
     */
    private String youtubeVideoId;
    /**
     * Public, but assign it through setMessageAttachment so that attachmentIcon is recomputed from
     * the new value.
     */
    public String messageAttachment;
    public String messageAttachmentUrl;
    /**
     * Holds the int that FileFormatHelper returns for the attachment, and stays 0 until a
     * non-empty attachment is set.
     */
    public int attachmentIcon;
    /**
     * setMessage takes a type argument but does not store it here, so messageType must be set
     * separately.
     */
    public int messageType;
    public int messageStatus;
    public String timeStamp;
    public boolean isMine;
    public boolean isReply;
    public boolean isAttachmentDownloaded;
    public String downloadProgress;
    private boolean fileUpladError;
    /**
     * The three audio values start at 0 and only change through their setters or by direct field
     * writes.
     */
    public int audioState = 0;
    public int audioProgress = 0;
    public int audioTotalProgress = 0;
    public boolean selected;
    /**
     * extraObject and repliedObject are transient, so default Java serialization skips them and
     * they are null on a deserialized copy.
     */
    public transient JSONObject extraObject;
    public transient JSONObject repliedObject;
    /**
     * Package-private and not transient, so default serialization writes it out along with the
     * message.
     */
    SharedLocationObject locationObject;
    public boolean isGroup;
    public boolean isHeader;
    public String headerLable;
    public String chatTimeHeaderLable;
    private String messageSenderId;
    private String messageReceiverId;
    private int originalMessageId;
    private int isSync;
    private int isRead;
    private int isDelivered;
    private String createdAt;
    private String updatedAt;
    /**
     * Kept apart from the createdAt string. Setting one never updates the other.
     */
    private Date createdDate;
    private String memberColor;
    private boolean troopContact;
    private String entityId;
    private String androidMessageId;
    /**
     * Each of the three spacing flags has both a get and an is accessor reading the same field.
     */
    private boolean setSpace;
    private boolean devicerSpaceTop;
    private boolean devicerSpaceBottom;
    private String caption;
    private boolean background;
    private String replyUserName;
    private String stcky_header;
    private String senderName;
    private String userLable;
    private String platForm;
    private String localId;
    private int unreadCount;
    private int status;
    private boolean isForwarded;
    private String mediaTime;
    private String mediaProgrssTime;
    /**
     * Null until setAlbum is called. Nothing here creates an empty list.
     */
    public List<ChatMessage> album = null;
    private int isFlag;
    /**
     * Read and written through getFileUploadProgress and setFileUploadProgress, whose spelling
     * differs from the field's.
     */
    private String fileUpladProgress;
    private int isRespondLater;
    private int isEdited;
    private boolean closeView;
    private String editedAt;
    /**
     * Transient like the JSON fields, so a serialized copy comes back without a thumbnail.
     */
    private transient Bitmap thumb;
    private boolean downloadError;
    private boolean isForkout;
    private String messageEntityAvatar;
    private String workspaceId;
    private String workspaceuserid;
    private String filePath;
    private boolean trumpet;
    private int isReadReceipt;
    private int readReceiptStatus;

    public String getId() {
        return id;
    }

    /**
     * Leaves every field at its default: strings, objects and album null, ints 0 and booleans
     * false.
     */
    public ChatMessage() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupMsgSentBy() {
        return groupMsgSentBy;
    }

    public void setGroupMsgSentBy(String groupMsgSentBy) {
        this.groupMsgSentBy = groupMsgSentBy;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public String getMessage() {
        return message;
    }
    public String getYoutubeVideoId() {
        return youtubeVideoId;
    }

    public boolean isYouTubeUrl() {
        return isYouTubeUrl;
    }


    /**
     * Stores message and, for most types, updates isYouTubeUrl from its content. For example, type
     * 2 with {"is_available":true} parses as JSON and sets the flag true. Type 2 with "see
     * youtube.com/watch" is not JSON, contains "youtube", and gets Helper.isYoutubeUrl's result.
     * Type 1 with either text is stored without touching the flag.
     */
    public void setMessage(String message, int type) {
        try{
            // types 24, 1 and 23 are stored as-is without YouTube detection
            if (type == 24 || type == 1 || type == 23)
                this.message = message;
            else {

                // JSON input decides the flag only from its is_available key. The link check below
                // is never tried on JSON text.
                if (Helper.getInstance().isJSONValid(message)) {
                    JSONObject object = new JSONObject(message);
                    // optBoolean gives false when the key is missing, so JSON without is_available
                    // clears the flag.
                    boolean isPlayUrl = object.optBoolean("is_available");
                    if (isPlayUrl) {
                        setIsYouTubeUrl(true);
                    } else {
                        setIsYouTubeUrl(false);
                    }
                    this.message = message;
                } else if (message != null && !message.isEmpty() && (message.contains("youtube") || message.contains("embed") || message.contains("watch"))){
                    boolean isValid = Helper.getInstance().isYoutubeUrl(message);
                    setIsYouTubeUrl(isValid);
                    this.message = message;
                } else
                    this.message = message;
            }

        }catch(Exception e){
            e.printStackTrace();
        }


    }

    public String getMessageAttachment() {
        return messageAttachment;
    }

    /**
     * Stores the attachment and, when it is non-empty, replaces attachmentIcon with
     * FileFormatHelper's result for it.
     */
    public void setMessageAttachment(String messageAttachment) {
        this.messageAttachment = messageAttachment;
        // A null or empty attachment leaves attachmentIcon unchanged, so an icon from an earlier
        // attachment stays.
        if (messageAttachment != null && !messageAttachment.isEmpty()) {
            this.attachmentIcon = FileFormatHelper.getInstance().getFileIconPath(messageAttachment);
            setAttachmentIcon(attachmentIcon);
        }
    }

    public String getMessageAttachmentUrl() {
        return messageAttachmentUrl;
    }

    public void setMessageAttachmentUrl(String messageAttachmentUrl) {
        this.messageAttachmentUrl = messageAttachmentUrl;
    }

    public int getAttachmentIcon() {
        return attachmentIcon;
    }

    /**
     * Overrides the derived icon. A later setMessageAttachment with a non-empty value overwrites
     * it again.
     */
    public void setAttachmentIcon(int attachmentIcon) {
        this.attachmentIcon = attachmentIcon;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public boolean isReply() {
        return isReply;
    }

    public void setReply(boolean reply) {
        isReply = reply;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isAttachmentDownloaded() {
        return isAttachmentDownloaded;
    }

    public void setAttachmentDownloaded(boolean attachmentDownloaded) {
        isAttachmentDownloaded = attachmentDownloaded;
    }

    public String getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(String downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public int getAudioState() {
        return audioState;
    }

    public void setAudioState(int audioState) {
        this.audioState = audioState;
    }

    public int getAudioProgress() {
        return audioProgress;
    }

    public void setAudioProgress(int audioProgress) {
        this.audioProgress = audioProgress;
    }

    public int getAudioTotalProgress() {
        return audioTotalProgress;
    }

    public void setAudioTotalProgress(int audioTotalProgress) {
        this.audioTotalProgress = audioTotalProgress;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns null on a deserialized copy, because the field is transient.
     */
    public JSONObject getExtraObject() {
        return extraObject;
    }

    public void setExtraObject(JSONObject extraObject) {
        this.extraObject = extraObject;
    }

    public JSONObject getRepliedObject() {
        return repliedObject;
    }

    public void setRepliedObject(JSONObject repliedObject) {
        this.repliedObject = repliedObject;
    }


    /**
     * May be null. Nothing here creates a location object.
     */
    public SharedLocationObject getLocationObject() {
        return locationObject;
    }

    public void setLocationObject(SharedLocationObject locationObject) {
        this.locationObject = locationObject;
    }


    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public boolean isHeader() {
        return isHeader;
    }

    public void setHeader(boolean header) {
        isHeader = header;
    }

    public String getHeaderLable() {
        return headerLable;
    }

    public void setHeaderLable(String headerLable) {
        this.headerLable = headerLable;
    }

    public String getChatTimeHeaderLable() {
        return chatTimeHeaderLable;
    }

    public void setChatTimeHeaderLable(String chatTimeHeaderLable) {
        this.chatTimeHeaderLable = chatTimeHeaderLable;
    }

    /**
     * Builds a one-line dump of many fields, including the full JSON objects. album, thumb,
     * filePath, createdDate, userLable, caption-free fields such as editedAt, and the read-receipt
     * values are left out.
     */
    @Override
    public String toString() {
        return "ChatMessage{" +
                "id='" + id + '\'' +
                ", msgId='" + msgId + '\'' +
                ", userId='" + userId + '\'' +
                ", groupMsgSentBy='" + groupMsgSentBy + '\'' +
                ", username='" + username + '\'' +
                ", entityType=" + entityType +
                ", message='" + message + '\'' +
                ", messageAttachment='" + messageAttachment + '\'' +
                ", messageAttachmentUrl='" + messageAttachmentUrl + '\'' +
                ", attachmentIcon=" + attachmentIcon +
                ", messageType=" + messageType +
                ", messageStatus=" + messageStatus +
                ", timeStamp='" + timeStamp + '\'' +
                ", isMine=" + isMine +
                ", isReply=" + isReply +
                ", isAttachmentDownloaded=" + isAttachmentDownloaded +
                ", downloadProgress='" + downloadProgress + '\'' +
                ", audioState=" + audioState +
                ", audioProgress=" + audioProgress +
                ", audioTotalProgress=" + audioTotalProgress +
                ", selected=" + selected +
                ", extraObject=" + extraObject +
                ", repliedObject=" + repliedObject +
                ", locationObject=" + locationObject +
                ", isGroup=" + isGroup +
                ", isHeader=" + isHeader +
                ", headerLable='" + headerLable + '\'' +
                ", chatTimeHeaderLable='" + chatTimeHeaderLable + '\'' +
                ", messageSenderId='" + messageSenderId + '\'' +
                ", messageReceiverId='" + messageReceiverId + '\'' +
                ", originalMessageId=" + originalMessageId +
                ", isSync=" + isSync +
                ", isRead=" + isRead +
                ", isDelivered=" + isDelivered +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", memberColor='" + memberColor + '\'' +
                ", troopContact=" + troopContact +
                ", entityId='" + entityId + '\'' +
                ", androidMessageId='" + androidMessageId + '\'' +
                ", setSpace=" + setSpace +
                ", devicerSpaceTop=" + devicerSpaceTop +
                ", devicerSpaceBottom=" + devicerSpaceBottom +
                ", caption='" + caption + '\'' +
                ", background=" + background +
                ", replyUserName='" + replyUserName + '\'' +
                ", stcky_header='" + stcky_header + '\'' +
                ", senderName='" + senderName + '\'' +
                ", platForm='" + platForm + '\'' +
                ", localId='" + localId + '\'' +
                ", unreadCount=" + unreadCount +
                ", youtubeVideoId='" + youtubeVideoId + '\'' +
                ", isYouTubeUrl=" + isYouTubeUrl +
                ", status=" + status +
                '}';
    }

    public void setMessageSenderId(String messageSenderId) {
        this.messageSenderId = messageSenderId;
    }

    public void setMessageReceiverId(String messageReceiverId) {
        this.messageReceiverId = messageReceiverId;
    }

    public void setOriginalMessageId(int originalMessageId) {
        this.originalMessageId = originalMessageId;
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

    /**
     * Only the string is stored. createdDate is not parsed or updated from it.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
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

    public int getOriginalMessageId() {
        return originalMessageId;
    }

    public void setMemberColor(String memberColor) {
        this.memberColor = memberColor;
    }

    public String getMemberColor() {
        return memberColor;
    }

    public String getMessageSenderId() {
        return messageSenderId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getMessageReceiverId() {
        return messageReceiverId;
    }

    public void setTroopContact(boolean troopContact){
        this.troopContact=troopContact;
    }

    /**
     * getTroopContact and isTroopContact both return this same field.
     */
    public boolean getTroopContact(){
        return troopContact;
    }

    public void setEntityId(String entityId){
        this.entityId = entityId;
    }
    public String getEntityId(){
        return entityId;
    }

    public void setAndroidMessageId(String id){
        this.androidMessageId = id;
    }

    /**
     * getSetSpace and isSetSpace both read this field.
     */
    public void setSetSpace(boolean setSpace){
        this.setSpace = setSpace;
    }
    public boolean getSetSpace(){
        return setSpace;
    }

    public void setDevicerSpaceTop(boolean devicerSpaceTop){
        this.devicerSpaceTop = devicerSpaceTop;
    }

    public void setDevicerSpaceBottom(boolean devicerSpaceBottom){
        this.devicerSpaceBottom = devicerSpaceBottom;
    }

    public boolean getDevicerSpaceTop(){
        return devicerSpaceTop;
    }

    public boolean getDevicerSpaceBottom(){
        return devicerSpaceBottom;
    }

    public void setCaption(String caption){
        this.caption = caption;
    }

    public String getCaption(){
        return this.caption;
    }

    /**
     * getBackground and isBackground return the same field.
     */
    public boolean getBackground(){
        return background;
    }

    public void setBackground(boolean background){
        this.background = background;
    }

    public void setReplyUserName(String replyUserName){
        this.replyUserName = replyUserName;
    }

    public String getReplyUserName(){
        return replyUserName;
    }

    public void setStcky_header(String lable){
        this.stcky_header = lable;
    }

    public String getStcky_header(){
        return stcky_header;
    }

    public void setSenderName(String senderName){
        this.senderName = senderName;
    }

    public String getSenderName(){
        return this.senderName;
    }

    public String getAndroidMessageId() {
        return androidMessageId;
    }

    public void setPlatForm(String platForm){
        this.platForm = platForm;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isTroopContact() {
        return troopContact;
    }

    public boolean isSetSpace() {
        return setSpace;
    }

    public boolean isDevicerSpaceTop() {
        return devicerSpaceTop;
    }

    public boolean isDevicerSpaceBottom() {
        return devicerSpaceBottom;
    }

    public boolean isBackground() {
        return background;
    }

    public String getPlatForm(){
        return platForm;
    }

    public String getLocalId(){
        return localId;
    }

    public int getUnreadCount(){
        return unreadCount;
    }

    public void setLocalId(String localId){
        this.localId = localId;
    }

    public void setUnreadCount(int unreadCount){
        this.unreadCount = unreadCount;
    }


    public void setYoutubeVideoId(String youtubeVideoId) {
        this.youtubeVideoId = youtubeVideoId;
    }

    /**
     * setIsYouTubeUrl and setYouTubeUrl both write isYouTubeUrl, so either one undoes what
     * setMessage derived.
     */
    public void setIsYouTubeUrl(boolean youTubeUrl) {
        isYouTubeUrl = youTubeUrl;
    }

    public void setYouTubeUrl(boolean youTubeUrl) {
        isYouTubeUrl = youTubeUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMediaProgrssTime() {
        return mediaProgrssTime;
    }

    public String getMediaTime() {
        return mediaTime;
    }

    public void setMediaTime(String mediaTime) {
        this.mediaTime = mediaTime;
    }

    public void setMediaProgrssTime(String mediaProgrssTime) {
        this.mediaProgrssTime = mediaProgrssTime;
    }

    /**
     * Writes fileUpladProgress, the differently spelled field.
     */
    public void setFileUploadProgress(String fileUploadProgress) {
        this.fileUpladProgress = fileUploadProgress;
    }

    public String getFileUploadProgress(){
        return fileUpladProgress;
    }

    public void setFileUpladError(boolean fileUpladError) {
        this.fileUpladError = fileUpladError;
    }

    public boolean getFileUpladError(){
        return fileUpladError;
    }

    public boolean isForwarded() {
        return isForwarded;
    }

    public String getUserLable() {
        return userLable;
    }

    public void setUserLable(String userLable) {
        this.userLable = userLable;
    }

    public void setForwarded(boolean forwarded) {
        isForwarded = forwarded;
    }

    public boolean isForkout() {
        return isForkout;
    }

    public void setForkout(boolean forkout) {
        isForkout = forkout;
    }

    public void setIsReadReceipt(int isReadReceipt) {
        this.isReadReceipt = isReadReceipt;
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


    public int getIsFlag() {
        return isFlag;
    }

    public void setIsFlag(int isFlag) {
        this.isFlag = isFlag;
    }

    public void setIsRespondLater(int isRespondLater) {
        this.isRespondLater = isRespondLater;
    }

    public int getIsRespondLater() {
        return isRespondLater;
    }

    public void setIsEdited(int isEdited) {
        this.isEdited = isEdited;
    }

    public int getIsEdited() {
        return isEdited;
    }

    public void setEditedAt(String editedAt) {
        this.editedAt = editedAt;
    }

    public String getEditedAt() {
        return editedAt;
    }

    public void setCloseView(boolean closeView) {
        this.closeView = closeView;
    }

    public boolean getCloseView(){
        return this.closeView;
    }

    /**
     * Null on a deserialized copy, because thumb is transient.
     */
    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public boolean getDownloadError() {
        return downloadError;
    }

    public void setDownloadError(boolean downloadError) {
        this.downloadError = downloadError;
    }

    public void setMessageEntityAvatar(String messageEntityAvatar) {
        this.messageEntityAvatar = messageEntityAvatar;
    }

    public String getMessageEntityAvatar() {
        return messageEntityAvatar;
    }

    public boolean isTrumpet() {
        return trumpet;
    }

    public void setTrumpet(boolean trumpet) {
        this.trumpet = trumpet;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this message. Returns null
     * if no album was set.
     */
    public List<ChatMessage> getAlbum() {
        return album;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setAlbum(List<ChatMessage> album) {
        this.album = album;
    }

    /**
     * Independent of createdAt. Callers that sort or group by date must set this field themselves.
     */
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getCreatedDate() {

        return createdDate;
    }

    /**
     * Stored as given. Nothing here checks that the path exists.
     */
    public void setFilePath(String filePath){
        this.filePath = filePath;
    }

    public String getFilePath(){
        return filePath;
    }
}
