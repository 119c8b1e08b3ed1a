package com.torviro.troopim.activity.contacts.model;

/**
 * A user or a group as the lists, the profile screens and the calls show it.
 */
public class Contact {

    private String id;
    private String userId;
    private String groupId;
    private String name;
    private String email;
    private String mobile;
    private String userPic;
    private String designation;
    private String company;
    private String companyCity;
    private String userRole;
    private String userStatus;
    private String publicKey;
    private String memberColor;
    private String headerLable;
    private String callConnectionStatus;
    private String createdAt;
    private String updatedAt;
    private int entityType;
    private int groupType;
    private int shoutOutType;
    private int isFavourite;
    private int isMuted;
    private int isGlobalUser;
    private int unitId;
    private int callStatus;
    private int host;
    private int streamType;
    private int userConfStatus;
    private boolean isHost;
    private boolean clickable;
    private boolean header;
    private boolean selected;
    private boolean pin;
    private boolean selfProfile;
    private boolean iSuserActive;
    private boolean orangeMember;
    private boolean orangeGroup;
    private boolean burnoutUser;
    private boolean groupAdmin;
    private boolean groupMember;
    private boolean groupModerator;
    private boolean adminClicked;
    private boolean moderatorClicked;
    private boolean allUserGroups;
    private boolean audioAdded;
    private boolean videoAdded;
    private boolean audioisMuted;
    private boolean videoisMuted;
    private boolean videoEnabled;
    private boolean selectedLead;
    private boolean isExits;
    private boolean isNotInRecent;
    private boolean jointlyCodeActive;
    private boolean screenControlActive;
    private boolean screenShareActive;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUserPic() {
        return userPic;
    }

    public void setUserPic(String userPic) {
        this.userPic = userPic;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyCity() {
        return companyCity;
    }

    public void setCompanyCity(String companyCity) {
        this.companyCity = companyCity;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getMemberColor() {
        return memberColor;
    }

    public void setMemberColor(String memberColor) {
        this.memberColor = memberColor;
    }

    public String getHeaderLable() {
        return headerLable;
    }

    public void setHeaderLable(String headerLable) {
        this.headerLable = headerLable;
    }

    public String getCallConnectionStatus() {
        return callConnectionStatus;
    }

    public void setCallConnectionStatus(String callConnectionStatus) {
        this.callConnectionStatus = callConnectionStatus;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getShoutOutType() {
        return shoutOutType;
    }

    public void setShoutOutType(int shoutOutType) {
        this.shoutOutType = shoutOutType;
    }

    public int getIsFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(int isFavourite) {
        this.isFavourite = isFavourite;
    }

    public int getIsMuted() {
        return isMuted;
    }

    public void setIsMuted(int isMuted) {
        this.isMuted = isMuted;
    }

    public int getIsGlobalUser() {
        return isGlobalUser;
    }

    public void setIsGlobalUser(int isGlobalUser) {
        this.isGlobalUser = isGlobalUser;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public int getHost() {
        return host;
    }

    public void setHost(int host) {
        this.host = host;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getUserConfStatus() {
        return userConfStatus;
    }

    public void setUserConfStatus(int userConfStatus) {
        this.userConfStatus = userConfStatus;
    }

    public boolean getIsHost() {
        return isHost;
    }

    public void setIsHost(boolean isHost) {
        this.isHost = isHost;
    }

    public boolean getClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPin() {
        return pin;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    public boolean isSelfProfile() {
        return selfProfile;
    }

    public void setSelfProfile(boolean selfProfile) {
        this.selfProfile = selfProfile;
    }

    public boolean isISuserActive() {
        return iSuserActive;
    }

    public void setISuserActive(boolean iSuserActive) {
        this.iSuserActive = iSuserActive;
    }

    public boolean isOrangeMember() {
        return orangeMember;
    }

    public void setisOrangeMember(boolean orangeMember) {
        this.orangeMember = orangeMember;
    }

    public boolean isOrangeGroup() {
        return orangeGroup;
    }

    public void setisOrangeGroup(boolean orangeGroup) {
        this.orangeGroup = orangeGroup;
    }

    public boolean isBurnoutUser() {
        return burnoutUser;
    }

    public void setBurnoutUser(boolean burnoutUser) {
        this.burnoutUser = burnoutUser;
    }

    public boolean isgroupAdmin() {
        return groupAdmin;
    }

    public void setIsgroupAdmin(boolean groupAdmin) {
        this.groupAdmin = groupAdmin;
    }

    public boolean isgroupMember() {
        return groupMember;
    }

    public void setIsgroupMember(boolean groupMember) {
        this.groupMember = groupMember;
    }

    public boolean isgroupModerator() {
        return groupModerator;
    }

    public void setIsgroupModerator(boolean groupModerator) {
        this.groupModerator = groupModerator;
    }

    public boolean isAdminClicked() {
        return adminClicked;
    }

    public void setAdminClicked(boolean adminClicked) {
        this.adminClicked = adminClicked;
    }

    public boolean isModeratorClicked() {
        return moderatorClicked;
    }

    public void setModeratorClicked(boolean moderatorClicked) {
        this.moderatorClicked = moderatorClicked;
    }

    public boolean getAllUserGroups() {
        return allUserGroups;
    }

    public void setAllUserGroups(boolean allUserGroups) {
        this.allUserGroups = allUserGroups;
    }

    public boolean getAudioAdded() {
        return audioAdded;
    }

    public void setAudioAdded(boolean audioAdded) {
        this.audioAdded = audioAdded;
    }

    public boolean getVideoAdded() {
        return videoAdded;
    }

    public void setVideoAdded(boolean videoAdded) {
        this.videoAdded = videoAdded;
    }

    public boolean getAudioisMuted() {
        return audioisMuted;
    }

    public boolean isAudioisMuted() {
        return audioisMuted;
    }

    public void setAudioisMuted(boolean audioisMuted) {
        this.audioisMuted = audioisMuted;
    }

    public boolean isVideoisMuted() {
        return videoisMuted;
    }

    public void setVideoisMuted(boolean videoisMuted) {
        this.videoisMuted = videoisMuted;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean getSelectedLead() {
        return selectedLead;
    }

    public boolean isSelectedLead() {
        return selectedLead;
    }

    public void setSelectedLead(boolean selectedLead) {
        this.selectedLead = selectedLead;
    }

    public boolean getIsExits() {
        return isExits;
    }

    public void setIsExits(boolean isExits) {
        this.isExits = isExits;
    }

    public boolean getIsNotInRecent() {
        return isNotInRecent;
    }

    public void setIsNotInRecent(boolean isNotInRecent) {
        this.isNotInRecent = isNotInRecent;
    }

    public boolean isJointlyCodeActive() {
        return jointlyCodeActive;
    }

    public void setJointlyCodeActive(boolean jointlyCodeActive) {
        this.jointlyCodeActive = jointlyCodeActive;
    }

    public boolean isScreenControlActive() {
        return screenControlActive;
    }

    public void setScreenControlActive(boolean screenControlActive) {
        this.screenControlActive = screenControlActive;
    }

    public boolean isScreenShareActive() {
        return screenShareActive;
    }

    public void setScreenShareActive(boolean screenShareActive) {
        this.screenShareActive = screenShareActive;
    }

}
