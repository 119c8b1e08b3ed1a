package com.torviro.troopim.CustomView;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each face from the assets once and hands the same Typeface to every view that asks for it.
 */
public class TypeFaceProvider {

    private static final HashMap<String, Typeface> sTypeFaces = new HashMap<>();

    public static synchronized Typeface getTypeFace(Context context, String fileName) {
        Typeface tempTypeface = sTypeFaces.get(fileName);
        if (tempTypeface == null) {
            tempTypeface = Typeface.createFromAsset(context.getAssets(), fileName);
            sTypeFaces.put(fileName, tempTypeface);
        }
        return tempTypeface;
    }
}
