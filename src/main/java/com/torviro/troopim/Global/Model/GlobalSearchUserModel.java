/*
 * Mutable holder for one search result. Every field is stored and returned unchanged by its
 * accessors, and each reads 0 or null until set. Serializable works because every field is an int
 * or a String.
 */
package com.torviro.troopim.Global.Model;

import java.io.Serializable;

/**
 * A user found by the global search, with the state of the authorization request to reach them.
 */
public class GlobalSearchUserModel implements Serializable {

    /**
     * userid and the two request fields are ints, so a missing value reads as 0 rather than null.
     */
    private int userid;
    private int requestID;
    private int requestStatus;
    /**
     * An int flag, not a boolean, reached through two accessor pairs.
     */
    private int orangeMember;
    /**
     * requestedBy is a String, while requestID and requestStatus are ints.
     */
    private String requestedBy;
    private String name;
    private String email;
    private String mobile;
    private String userAvatar;
    private String designation;
    private String unitName;
    private String masterunitName;
    private String department;
    private String location;
    private String reason;
    private String empId;

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }

    /**
     * Reads and writes the same field as getOrangeMember and setOrangeMember below, so both pairs
     * always see the same value.
     */
    public int getIsOrangeMember() {
        return orangeMember;
    }

    public void setIsOrangeMember(int orangeMember) {
        this.orangeMember = orangeMember;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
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

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getMasterunitName() {
        return masterunitName;
    }

    public void setMasterunitName(String masterunitName) {
        this.masterunitName = masterunitName;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getEmpId() {
        return empId;
    }

    public void setEmpId(String empId) {
        this.empId = empId;
    }

    /**
     * Second accessor pair for orangeMember; a value set through either pair is read back by both.
     */
    public int getOrangeMember() {
        return orangeMember;
    }

    public void setOrangeMember(int orangeMember) {
        this.orangeMember = orangeMember;
    }

}
