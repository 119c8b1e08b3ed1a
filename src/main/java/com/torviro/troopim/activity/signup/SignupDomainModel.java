/*
 * Plain mutable holder pairing an account ID with an owner email, with nothing beyond its getters
 * and setters.
 */
package com.torviro.troopim.activity.signup;

public class SignupDomainModel {
    private String accountId;
    private String ownerEmail;

    public SignupDomainModel() {
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public String getAccountId() {
        return accountId;
    }
}
