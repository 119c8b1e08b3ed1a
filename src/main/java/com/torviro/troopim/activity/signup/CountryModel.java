/*
 * Holds one country's name, dial code and country code, and presents itself by its dial code, both
 * when shown in a list and when sorted.
 */
package com.torviro.troopim.activity.signup;

public class CountryModel implements Comparable<CountryModel> {
    private String countryName;
    private String dialCode;
    private String countryCode;

    //For sorting and DIsplaying the items in the dropdown
    public CountryModel() {
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        // Adapters that display this object show this text, so a dropdown of these models lists
        // dial codes only.
        return dialCode;
    }

    @Override
    public int compareTo(CountryModel countryModel) {
        // Compares trimmed, lower-cased dial codes as plain strings, so "+44" sorts before "+7"; a
        // null dial code on either side throws NullPointerException.
        return this.getDialCode().trim().toLowerCase().compareTo(countryModel.getDialCode().trim().toLowerCase());
    }
}
