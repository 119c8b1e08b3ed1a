package com.torviro.troopim.Helper;

import android.graphics.Bitmap;

/**
 * Listener used to notify when cropping has completed
 */
public interface CropListener {
    void onCroppingCompleted(Bitmap output);
}
