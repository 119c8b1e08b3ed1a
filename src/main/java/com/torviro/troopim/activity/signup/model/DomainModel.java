/*
 * Holds a domain's id and name as strings, set and read through plain getters and setters with no
 * checks.
 */
package com.torviro.troopim.activity.signup.model;

public class DomainModel {

    private String id;
    private String domainName;

    public String getId() {
        return id;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
