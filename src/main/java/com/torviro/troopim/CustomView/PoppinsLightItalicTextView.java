package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Every constructor applies the light italic Poppins face, so views built in code and views inflated
 * from XML look the same.
 */
public class PoppinsLightItalicTextView extends AppCompatTextView {

    public PoppinsLightItalicTextView(Context context) {
        super(context);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-LightItalic.otf"));
    }

    public PoppinsLightItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-LightItalic.otf"));
    }

    public PoppinsLightItalicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(TypeFaceProvider.getTypeFace(context,"font/Poppins-LightItalic.otf"));
    }

}
