package com.torviro.troopim.FileDeck.Model;

/**
 * The user whose files are opened from My Deck.
 */
public class FilesData {

    private String userId;
    private int isOrangeMember;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getIsOrangeMember() {
        return isOrangeMember;
    }

    public void setIsOrangeMember(int isOrangeMember) {
        this.isOrangeMember = isOrangeMember;
    }

}
