/*
 * Plain holder for one status option: its text, an integer option type and whether it is selected,
 * each read and written through its own getter and setter with no checks.
 */
package com.torviro.troopim.model;

/**
 * A status option the user can choose.
 */
public class StatusModel {

    private String stausText;
    private int optionType;
    private boolean isselected;

    public String getStausText() {
        return stausText;
    }

    public void setStausText(String stausText) {
        this.stausText = stausText;
    }

    public int getOptionType() {
        return optionType;
    }

    public void setOptionType(int optionType) {
        this.optionType = optionType;
    }

    public boolean getIsselected() {
        return isselected;
    }

    public void setIsselected(boolean isselected) {
        this.isselected = isselected;
    }

}
