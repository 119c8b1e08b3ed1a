package com.torviro.troopim.activity.chat.singleChat.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * A location shared in a message: its text, its name and its point on the map.
 */
public class SharedLocationObject {

    private String location;
    private String locationName;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public LatLng points;

    public LatLng getPoints() {
        return points;
    }

    public void setPoints(LatLng points) {
        this.points = points;
    }

}
