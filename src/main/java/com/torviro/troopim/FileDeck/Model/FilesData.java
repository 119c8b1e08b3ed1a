/*
 * Holds a user id and that user's orange-member flag, set and read through plain accessors with no
 * checks.
 */
package com.torviro.troopim.FileDeck.Model;

/**
 * The user whose files are opened from My Deck.
 */
public class FilesData {

    private String userId;
    /**
     * False until set.
     */
    private boolean isOrangeMember;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean getIsOrangeMember() {
        return isOrangeMember;
    }

    public void setIsOrangeMember(boolean isOrangeMember) {
        this.isOrangeMember = isOrangeMember;
    }

}
