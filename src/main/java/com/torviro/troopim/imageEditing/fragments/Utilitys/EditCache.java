package com.torviro.troopim.imageEditing.fragments.Utilitys;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * The bitmaps an edit went through, newest last. Holds at most MAX_SIZE of them.
 */
public class EditCache {
    private static final int MAX_SIZE = 10;
    private final LinkedList<Bitmap> cache = new LinkedList<>();

    public void push(Bitmap bitmap) {
        if (bitmap == null || (!cache.isEmpty() && cache.getLast() == bitmap)) {
            return;
        }
        cache.addLast(bitmap);
        if (cache.size() > MAX_SIZE) {
            cache.removeFirst();
        }
    }
}
