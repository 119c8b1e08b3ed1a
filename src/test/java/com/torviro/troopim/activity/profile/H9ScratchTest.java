package com.torviro.troopim.activity.profile;

import android.app.Application;
import android.graphics.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class H9ScratchTest {
    @Test
    public void copy() throws Exception {
        Bitmap w = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888); w.eraseColor(Color.WHITE);
        Bitmap c = Bitmap.createBitmap(w, 50, 0, 99, 99);
        Bitmap a = Bitmap.createBitmap(c);
        Bitmap d = a.copy(Bitmap.Config.ARGB_8888, true);
        System.out.println("c=" + Integer.toHexString(c.getPixel(5,5)) + " a=" + Integer.toHexString(a.getPixel(5,5)) + " d=" + Integer.toHexString(d.getPixel(5,5)) + " same=" + (a==c) + " cm=" + c.isMutable());
        Canvas cv = new Canvas(d);
        Bitmap pen = Bitmap.createBitmap(320, 342, Bitmap.Config.ARGB_8888);
        cv.save(); cv.translate(0, -3); cv.scale(0.3f, 0.3f); cv.drawBitmap(pen, 0, 0, null); cv.restore();
        System.out.println("after=" + Integer.toHexString(d.getPixel(5,5)));
        Bitmap e = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888); e.eraseColor(Color.WHITE);
        new Canvas(e).drawBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), 0, 0, null);
        Bitmap f = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888); f.eraseColor(Color.WHITE);
        new Canvas(f).drawBitmap(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888), 0, 0, new Paint());
        Bitmap g = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888); g.eraseColor(Color.WHITE);
        Bitmap src = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888); src.eraseColor(Color.TRANSPARENT);
        new Canvas(g).drawBitmap(src, 0, 0, null);
        System.out.println("plain=" + Integer.toHexString(e.getPixel(5,5)) + " paint=" + Integer.toHexString(f.getPixel(5,5)) + " erased=" + Integer.toHexString(g.getPixel(5,5)) + " hasAlpha=" + src.hasAlpha());
    }
}
