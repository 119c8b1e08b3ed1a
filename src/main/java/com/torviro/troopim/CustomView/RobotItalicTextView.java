/*
 * A TextView that renders in the italic Roboto face taken from the font/Roboto-Italic.ttf asset
 * path through TypeFaceProvider, whichever of its three constructors builds it.
 */
package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RobotItalicTextView  extends AppCompatTextView {

    public RobotItalicTextView(Context context) {
        super(context);
        // This is set after super, so it overrides any typeface that XML attributes or styles
        // applied.
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Roboto-Italic.ttf"));
    }

    public RobotItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Roboto-Italic.ttf"));
    }

    public RobotItalicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Roboto-Italic.ttf"));
    }

}
