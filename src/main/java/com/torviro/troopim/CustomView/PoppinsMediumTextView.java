package com.torviro.troopim.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Every constructor applies the medium (the regular file, emboldened) Poppins face, so views built in code and views inflated
 * from XML look the same.
 */
public class PoppinsMediumTextView extends AppCompatTextView {

    public PoppinsMediumTextView(Context context) {
        super(context);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-Regular.ttf"), Typeface.BOLD);
    }

    public PoppinsMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-Regular.ttf"), Typeface.BOLD);
    }

    public PoppinsMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-Regular.ttf"), Typeface.BOLD);
    }

}
