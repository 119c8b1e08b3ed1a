/*
 * Mutable bean of five fields with getters and setters and no logic. Until set, fields read null,
 * 0 or false. entityId is kept as a string; nothing here ties entityType or status to particular
 * values, and setters take any value unchecked.
 */
package com.torviro.troopim.model;

/**
 * A live-location sharing entry of a user or group.
 */
public class LocationSharingModel {

    private String userId;
    private String entityId;
    private int entityType;
    private int status;
    private boolean userActive;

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

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isUserActive() {
        return userActive;
    }

    public void setUserActive(boolean userActive) {
        this.userActive = userActive;
    }

}
