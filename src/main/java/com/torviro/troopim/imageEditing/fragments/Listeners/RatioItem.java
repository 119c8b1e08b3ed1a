package com.torviro.troopim.imageEditing.fragments.Listeners;

/**
 * A crop ratio as width over height; -1 leaves the crop free.
 */
public class RatioItem {
    private final String text;
    private final Float ratio;
    private int index;

    public RatioItem(String text, Float ratio) {
        this.text = text;
        this.ratio = ratio;
    }

    public String getText() {
        return text;
    }

    public float getRatio() {
        return ratio;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
