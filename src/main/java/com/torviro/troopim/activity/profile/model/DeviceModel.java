/*
 * Holds a device's platform name, numeric platform code and socket id behind plain getters and
 * setters with no checks; the platform code is 0 until set.
 */
package com.torviro.troopim.activity.profile.model;

public class DeviceModel {


    private String platFormName;
    private int platForm;

    private String socketId;

    public void setPlatFormName(String platFormName) {
        this.platFormName = platFormName;
    }

    public String getPlatFormName() {
        return platFormName;
    }

    public void setPlatForm(int platForm) {
        this.platForm = platForm;
    }

    public int getPlatForm() {
        return platForm;
    }

    public void setSocketId(String socketId) {
        this.socketId = socketId;
    }

    public String getSocketId() {
        return socketId;
    }
}
