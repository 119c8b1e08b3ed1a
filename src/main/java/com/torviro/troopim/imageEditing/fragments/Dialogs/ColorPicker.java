package com.torviro.troopim.imageEditing.fragments.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;

/**
 * A dialog holding a colour picked as red, green and blue.
 */
public class ColorPicker extends Dialog {
    private final int red, green, blue;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getColor() {
        return Color.rgb(red, green, blue);
    }
}
