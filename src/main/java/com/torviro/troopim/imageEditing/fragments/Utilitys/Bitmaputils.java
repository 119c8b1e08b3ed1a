package com.torviro.troopim.imageEditing.fragments.Utilitys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Bitmaputils {

    /**
     * Decodes the file at the largest power-of-two sample size that keeps it at least
     * reqWidth x reqHeight. Returns null when the file is not an image.
     */
    public static Bitmap getSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inMutable = true;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
