package com.torviro.troopim.model;

/**
 * A row of the profile settings (troop_profile_settings): settings type 1 is the app lock, whose type is 1 pin, 2 image lock, 3 fingerprint; path is the attached file.
 */
public class Settings {

    private int settingsType;
    private int status;
    private int type;
    private String value;
    private String path;

    public int getSettingsType() {
        return settingsType;
    }

    public void setSettingsType(int settingsType) {
        this.settingsType = settingsType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Whether the entered lock opens this one; an image lock stored before its two cells were joined by a comma is still taken. */
    public boolean takes(String lock) {
        return value.equals(lock) || type == 2 && value.equals(lock.replace(",", ""));
    }

}
