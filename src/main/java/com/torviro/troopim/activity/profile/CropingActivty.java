/*
 * Loads the picture at a bounded size, shows it fitted to the screen under a square crop frame,
 * and on Done maps the frame back into bitmap pixels. It then writes the cropped square as a JPEG
 * into the cache directory and returns its path. source is shared by onCreate, crop and the layout
 * listener. A picture that cannot be decoded ends the screen at once without setting a result.
 */
package com.torviro.troopim.activity.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.torviro.troopim.Helper.CropListener;
import com.torviro.troopim.R;
import com.torviro.troopim.imageEditing.fragments.CustomViews.CropImageView;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouch;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouchBase;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Bitmaputils;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Matrix3;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture at the "uri" extra (a file path) to a square and hands the cropped JPEG's
 * path back in the "profilepicPath" extra with RESULT_OK. Back cancels.
 */
public class CropingActivty extends AppCompatActivity implements CropListener {
    /**
     * This bound is passed as both width and height to the decode, and crop coordinates refer to
     * the bitmap as decoded, not to the file.
     */
    private static final int MAX_SIZE = 1024;
    ImageViewTouch imageView;
    CropImageView cropView;
    Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = Bitmaputils.getSampledBitmap(getIntent().getStringExtra("uri"), MAX_SIZE, MAX_SIZE);
        // Checked before any view is set up. Finishing without setResult hands the caller
        // RESULT_CANCELED.
        if (source == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_croping);
        imageView = (ImageViewTouch) findViewById(R.id.imageTouchView);
        imageView.setZoom(false);
        cropView = (CropImageView) findViewById(R.id.crop_panel);
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCroppingCompleted(crop());
            }
        });
        imageView.setImageBitmap(source);
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Runs on every layout change. Each run re-fits the image and sets a new square
                // frame from the bitmap's on-screen rectangle.
                imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                cropView.setRatioCropRect(imageView.getBitmapRect(), 1);
            }
        });
    }

    /**
     * The square crop frame mapped back from the screen into the bitmap.
     */
    Bitmap crop() {
        float[] values = new float[9];
        // The view matrix maps bitmap coordinates to the screen, so its inverse takes the
        // on-screen frame back into bitmap pixels.
        imageView.getImageViewMatrix().getValues(values);
        Matrix inverse = new Matrix();
        inverse.setValues(new Matrix3(values).inverseMatrix().getValues());
        RectF rect = cropView.getCropRect();
        inverse.mapRect(rect);
        // Clipping to the bitmap keeps the frame from reaching past the picture's edges.
        rect.intersect(0, 0, source.getWidth(), source.getHeight());
        // A frame under one pixel wide or high returns the whole uncropped picture.
        if (rect.width() < 1 || rect.height() < 1) {
            return source;
        }
        int left = Math.round(rect.left), top = Math.round(rect.top);
        // The side is the shorter rect side, rounded and capped so the square stays inside. For
        // example, rect (100.4, 50)–(600, 540) in a 600×800 bitmap gives left 100, top 50, a
        // shorter side of 490 and caps of min(500, 750) = 500, so side = 490.
        int side = Math.min(Math.round(Math.min(rect.width(), rect.height())), Math.min(source.getWidth() - left, source.getHeight() - top));
        return Bitmap.createBitmap(source, left, top, side, side);
    }

    @Override
    public void onCroppingCompleted(Bitmap output) {
        // The timestamped name means repeated crops never overwrite a file the caller may still be
        // reading.
        File file = new File(getCacheDir(), "profile_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Uses JPEG at quality 90. If writing fails, the screen finishes with no result, as if
            // cancelled.
            output.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra("profilepicPath", file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
