/*
 * Mutable bean of a language code, its display name and a selected flag. Nothing here keeps only
 * one language selected; setSelected only changes this object.
 */
package com.torviro.troopim.model;

/**
 * A language the app can be shown in.
 */
public class LanguageModel {

    private String langCode;
    private String langName;
    private boolean selected;

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String langCode) {
        this.langCode = langCode;
    }

    public String getLangName() {
        return langName;
    }

    public void setLangName(String langName) {
        this.langName = langName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
