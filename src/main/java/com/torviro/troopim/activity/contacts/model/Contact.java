/*
 * Carries one user or group as a flat set of 18 strings, 11 ints and 27 booleans, each with a
 * getter and setter, and implements Parcelable so it can be put in an Intent or Bundle.
 * writeToParcel writes the strings, then the ints, then the booleans as single bytes, and the
 * Parcel constructor reads them back in exactly that order, so the two lists must change together.
 * compareTo orders contacts by name, with a null name compared as the text "null". No setter
 * checks its input, and nothing keeps related fields such as host and isHost in step.
 */
package com.torviro.troopim.activity.contacts.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user or a group as the lists, the profile screens and the calls show it.
 */
public class Contact implements Parcelable, Comparable<Contact> {

    /**
     * The first 18 fields are strings; any of them may be null, and the Parcel round trip keeps a
     * null as null.
     */
    private String id;
    private String userId;
    /**
     * userId and groupId are separate fields; nothing in this class requires exactly one of them
     * to be set.
     */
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
    /**
     * publicKey is stored and parcelled as an opaque string; this class never parses it.
     */
    private String publicKey;
    private String memberColor;
    private String headerLable;
    private String callConnectionStatus;
    /**
     * createdAt and updatedAt are kept as raw strings; nothing here parses or compares them.
     */
    private String createdAt;
    private String updatedAt;
    /**
     * The next 11 fields are ints whose codes are not interpreted anywhere in this class; a
     * Contact built with the no-argument constructor holds 0 in each.
     */
    private int entityType;
    private int groupType;
    private int shoutOutType;
    /**
     * isFavourite and isMuted are ints, not booleans, so callers compare them to numbers rather
     * than testing them directly.
     */
    private int isFavourite;
    private int isMuted;
    private int isGlobalUser;
    private int unitId;
    private int callStatus;
    /**
     * host is an int kept apart from the boolean isHost; setHost never changes isHost and
     * setIsHost never changes host.
     */
    private int host;
    private int streamType;
    private int userConfStatus;
    /**
     * The remaining 27 fields are booleans, each sent through the Parcel as one byte.
     */
    private boolean isHost;
    /**
     * clickable, header, selected, pin, adminClicked and moderatorClicked are plain per-object
     * flags; they travel with the object when it is parcelled, so a receiving screen sees the
     * sender's values.
     */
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
    /**
     * audioAdded, videoAdded, audioisMuted, videoisMuted and videoEnabled are independent flags;
     * setting one never changes another.
     */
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

    /**
     * getIsHost returns the boolean field, whereas getHost returns the separate int.
     */
    public boolean getIsHost() {
        return isHost;
    }

    public void setIsHost(boolean isHost) {
        this.isHost = isHost;
    }

    public boolean getClickable() {
        return clickable;
    }

    /**
     * Stores the flag only; it does not change whether any view is clickable.
     */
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

    /**
     * Callers must use this exact spelling, setisOrangeMember with a lower-case is; no
     * setOrangeMember exists in this class.
     */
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

    public void setIsBurnoutUser(boolean burnoutUser) {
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

    /**
     * getAudioisMuted and isAudioisMuted both return the same field, so either may be used.
     */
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

    /**
     * getVideoEnabled and isVideoEnabled both return the same field, so either may be used.
     */
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean getSelectedLead() {
        return selectedLead;
    }

    /**
     * getSelectedLead and isSelectedLead both return the same field, so either may be used.
     */
    public boolean isSelectedLead() {
        return selectedLead;
    }

    public void setSelectedLead(boolean selectedLead) {
        this.selectedLead = selectedLead;
    }

    /**
     * getIsExits and getIsNotInRecent use the get prefix; there is no is-prefixed form for these
     * two fields.
     */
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

    /**
     * For code that fills the object through setters: every string starts null, every int 0 and
     * every boolean false.
     */
    public Contact() {
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them, 18 strings, 11 ints, then 27
     * bytes; a field added or moved in one method and not the other shifts every later read onto
     * the wrong value.
     */
    protected Contact(Parcel in) {
        id = in.readString();
        userId = in.readString();
        groupId = in.readString();
        name = in.readString();
        email = in.readString();
        mobile = in.readString();
        userPic = in.readString();
        designation = in.readString();
        company = in.readString();
        companyCity = in.readString();
        userRole = in.readString();
        userStatus = in.readString();
        publicKey = in.readString();
        memberColor = in.readString();
        headerLable = in.readString();
        callConnectionStatus = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        // Ints begin right after the 18th string, updatedAt; reading an int as a string or the
        // reverse would put the rest of the parcel out of step.
        entityType = in.readInt();
        groupType = in.readInt();
        shoutOutType = in.readInt();
        isFavourite = in.readInt();
        isMuted = in.readInt();
        isGlobalUser = in.readInt();
        unitId = in.readInt();
        callStatus = in.readInt();
        host = in.readInt();
        streamType = in.readInt();
        userConfStatus = in.readInt();
        // Each boolean comes back from one byte: any nonzero byte is true, and writeToParcel only
        // writes 1 or 0, so a true isHost written as 1 reads back as true.
        isHost = in.readByte() != 0;
        clickable = in.readByte() != 0;
        header = in.readByte() != 0;
        selected = in.readByte() != 0;
        pin = in.readByte() != 0;
        selfProfile = in.readByte() != 0;
        iSuserActive = in.readByte() != 0;
        orangeMember = in.readByte() != 0;
        orangeGroup = in.readByte() != 0;
        burnoutUser = in.readByte() != 0;
        groupAdmin = in.readByte() != 0;
        groupMember = in.readByte() != 0;
        groupModerator = in.readByte() != 0;
        adminClicked = in.readByte() != 0;
        moderatorClicked = in.readByte() != 0;
        allUserGroups = in.readByte() != 0;
        audioAdded = in.readByte() != 0;
        videoAdded = in.readByte() != 0;
        audioisMuted = in.readByte() != 0;
        videoisMuted = in.readByte() != 0;
        videoEnabled = in.readByte() != 0;
        selectedLead = in.readByte() != 0;
        isExits = in.readByte() != 0;
        isNotInRecent = in.readByte() != 0;
        jointlyCodeActive = in.readByte() != 0;
        screenControlActive = in.readByte() != 0;
        screenShareActive = in.readByte() != 0;
    }

    /**
     * Android looks up this public static final field named CREATOR by reflection to rebuild a
     * Contact from a Parcel; renaming it breaks unparcelling.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which must consume exactly what writeToParcel
            // produced.
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            // Returns an array of the given size whose slots all start null.
            return new Contact[size];
        }
    };

    /**
     * Writes strings, then ints, then booleans as bytes, in the order the Parcel constructor reads
     * them; flags is ignored, so the output does not depend on the write context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so a missing name or id survives the round trip as null rather
        // than becoming an empty string.
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(groupId);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(userPic);
        dest.writeString(designation);
        dest.writeString(company);
        dest.writeString(companyCity);
        dest.writeString(userRole);
        dest.writeString(userStatus);
        dest.writeString(publicKey);
        dest.writeString(memberColor);
        dest.writeString(headerLable);
        dest.writeString(callConnectionStatus);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        // Ints follow the 18th string, matching the constructor's read of entityType right after
        // updatedAt.
        dest.writeInt(entityType);
        dest.writeInt(groupType);
        dest.writeInt(shoutOutType);
        dest.writeInt(isFavourite);
        dest.writeInt(isMuted);
        dest.writeInt(isGlobalUser);
        dest.writeInt(unitId);
        dest.writeInt(callStatus);
        dest.writeInt(host);
        dest.writeInt(streamType);
        dest.writeInt(userConfStatus);
        // Each boolean becomes byte 1 for true and 0 for false; for example a selected contact
        // writes 1 as the fourth byte of this block, after isHost, clickable and header, and reads
        // back as selected.
        dest.writeByte((byte) (isHost ? 1 : 0));
        dest.writeByte((byte) (clickable ? 1 : 0));
        dest.writeByte((byte) (header ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (pin ? 1 : 0));
        dest.writeByte((byte) (selfProfile ? 1 : 0));
        dest.writeByte((byte) (iSuserActive ? 1 : 0));
        dest.writeByte((byte) (orangeMember ? 1 : 0));
        dest.writeByte((byte) (orangeGroup ? 1 : 0));
        dest.writeByte((byte) (burnoutUser ? 1 : 0));
        dest.writeByte((byte) (groupAdmin ? 1 : 0));
        dest.writeByte((byte) (groupMember ? 1 : 0));
        dest.writeByte((byte) (groupModerator ? 1 : 0));
        dest.writeByte((byte) (adminClicked ? 1 : 0));
        dest.writeByte((byte) (moderatorClicked ? 1 : 0));
        dest.writeByte((byte) (allUserGroups ? 1 : 0));
        dest.writeByte((byte) (audioAdded ? 1 : 0));
        dest.writeByte((byte) (videoAdded ? 1 : 0));
        dest.writeByte((byte) (audioisMuted ? 1 : 0));
        dest.writeByte((byte) (videoisMuted ? 1 : 0));
        dest.writeByte((byte) (videoEnabled ? 1 : 0));
        dest.writeByte((byte) (selectedLead ? 1 : 0));
        dest.writeByte((byte) (isExits ? 1 : 0));
        dest.writeByte((byte) (isNotInRecent ? 1 : 0));
        dest.writeByte((byte) (jointlyCodeActive ? 1 : 0));
        dest.writeByte((byte) (screenControlActive ? 1 : 0));
        // screenShareActive is the last byte written; the constructor's final read must be this
        // same field, or the parcel ends out of step.
        dest.writeByte((byte) (screenShareActive ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor, which is what a nonzero value would
        // flag.
        return 0;
    }

    /**
     * Lists of contacts sort by name, as UsersTable sorts them.
     */
    @Override
    public int compareTo(Contact other) {
        // String.valueOf turns a null name into the text "null", so a null name never throws and
        // sorts as that word, after "nick" and before "nun". The comparison is case-sensitive by
        // UTF-16 code, so "Zed" sorts before "adam". A null other throws NullPointerException. Two
        // contacts with the same name compare as 0 even when they are different objects, so a
        // TreeSet would keep only one of them.
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

}
