package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Every constructor applies the regular Poppins face, so views built in code and views inflated
 * from XML look the same.
 */
public class PoppinsRegularTextView extends AppCompatTextView {

    public PoppinsRegularTextView(Context context) {
        super(context);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-Regular.ttf"));
    }

    public PoppinsRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-Regular.ttf"));
    }

    public PoppinsRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-Regular.ttf"));
    }

}
