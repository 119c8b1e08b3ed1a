/*
 * Holds one suggested user's fields as strings; each getter and setter returns or stores the value
 * unchanged, with no validation.
 */
package com.torviro.troopim.activity.signup.model;

public class SuggesteduserModel {

    /**
     * Sent as suggest_user_id when the adapter accepts or rejects this user.
     */
    private String suggestedUserId;
    /**
     * Name and email are the two fields the adapter displays in each row.
     */
    private String suggestedUserName;
    private String suggestedUserEmail;
    /**
     * Kept as a string; the adapter sends its own 1 or 0 as status rather than reading this field.
     */
    private String suggestedUserStatus;
    private String suggestedAccountId;
    private String suggestedUserSuggestedBy;

    public void setSuggestedUserId(String suggestedUserId) {
        this.suggestedUserId = suggestedUserId;
    }

    public void setSuggestedUserName(String suggestedUserName) {
        this.suggestedUserName = suggestedUserName;
    }

    public String getSuggestedUserId() {
        return suggestedUserId;
    }

    public String getSuggestedUserName() {
        return suggestedUserName;
    }

    public String getSuggestedUserEmail() {
        return suggestedUserEmail;
    }

    public void setSuggestedUserEmail(String suggestedUserEmail) {
        this.suggestedUserEmail = suggestedUserEmail;
    }

    public String getSuggestedUserStatus() {
        return suggestedUserStatus;
    }

    public void setSuggestedUserStatus(String suggestedUserStatus) {
        this.suggestedUserStatus = suggestedUserStatus;
    }

    public String getSuggestedAccountId() {
        return suggestedAccountId;
    }

    public void setSuggestedAccountId(String suggestedAccountId) {
        this.suggestedAccountId = suggestedAccountId;
    }

    public String getSuggestedUserSuggestedBy() {
        return suggestedUserSuggestedBy;
    }

    public void setSuggestedUserSuggestedBy(String suggestedUserSuggestedBy) {
        this.suggestedUserSuggestedBy = suggestedUserSuggestedBy;
    }
}
