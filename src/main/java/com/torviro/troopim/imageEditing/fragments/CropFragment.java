/*
 * Lets the user rotate, flip, mirror and crop a bitmap, then hands the result back to the host
 * activity. onCreateView builds the rotate row and the ratio labels, shows the bitmap, and fits
 * the crop rect to the image. Tapping a ratio label resizes the crop rect, and each rotation
 * replaces mainBitmap and resets the crop rect. On save, a background task maps the on-screen crop
 * rect into bitmap pixels, cuts that region out, and passes it to the activity's changeMainBitmap
 * before going back.
 */
package com.torviro.troopim.imageEditing.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torviro.troopim.R;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.imageEditing.fragments.CustomViews.CropImageView;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouch;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouchBase;
import com.torviro.troopim.imageEditing.fragments.Listeners.RatioItem;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Matrix3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CropFragment extends BaseEditFragment implements View.OnClickListener {
    Bitmap mainBitmap;
    View view;
    LinearLayout llEditOptionViews;
    ImageViewTouch imageTouchView;
    RelativeLayout rlUndo, rlSave;
    ImageButton ivBack;
    private LinearLayout ratioList;
    /**
     * ARGB colours: fully opaque yellow marks the selected ratio label and opaque white marks the
     * others.
     */
    public static int SELECTED_COLOR = 0xFFFFFF00;
    public static int UNSELECTED_COLOR = 0xFFFFFFFF;
    CropImageView crop_panel;
    private CropRationClick mCropRationClick = new CropRationClick();
    private List<TextView> textViewList = new ArrayList<>();
    TextView selctedTextView;
    /**
     * Static, so it is filled once per process by the static block below and shared by every
     * CropFragment, and setUpRatioList writes each item's index into these shared items.
     */
    private static List<RatioItem> dataList = new ArrayList<>();
    /**
     * Elapsed-realtime milliseconds of the last accepted save; starting at 0 lets the first save
     * through once the device has been up for more than 5 s.
     */
    public long mLastClicked = 0;

    public static CropFragment getInstance() {
        CropFragment cropFragment = new CropFragment();
        return cropFragment;
    }

    static {
        // The ratio is width over height, so "1:2" is 0.5 and "3:2" is 1.5, while "none" carries
        // -1, the same value setTheViewHeightAndWidth applies at start.
        dataList.add(new RatioItem("none", Float.valueOf(-1)));
        dataList.add(new RatioItem("1:1", Float.valueOf(1)));
        dataList.add(new RatioItem("1:2", Float.valueOf(0.5f)));
        dataList.add(new RatioItem("1:3", Float.valueOf(0.333333333f)));
        dataList.add(new RatioItem("2:3", Float.valueOf(0.6666666667f)));
        dataList.add(new RatioItem("3:4", Float.valueOf(0.75f)));
        dataList.add(new RatioItem("2:1", Float.valueOf(2)));
        dataList.add(new RatioItem("3:1", Float.valueOf(3)));
        dataList.add(new RatioItem("3:2", Float.valueOf(1.5f)));
        dataList.add(new RatioItem("4:3", Float.valueOf(1.333333333f)));
    }

    /**
     * Must be called before the view is created, because initViews shows mainBitmap and rotations
     * build on it.
     */
    public void setBitmapData(Bitmap bitmap) {
        mainBitmap = bitmap;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void backToMain() {
        // Uses the activity cached by ensureEditActivity in onActivityCreated.
        activity.onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_crop_layout, container, false);
        getBundlData();
        initViews();
        return view;
    }

    private void initViews() {

        imageTouchView = view.findViewById(R.id.imageTouchView);
        llEditOptionViews = view.findViewById(R.id.llEditOptionViews);
        rlUndo = view.findViewById(R.id.rlUndo);
        rlSave = view.findViewById(R.id.rlSave);
        crop_panel = view.findViewById(R.id.crop_panel);
        ratioList = view.findViewById(R.id.ratio_list_group);
        ivBack = view.findViewById(R.id.ivBack);
        rlSave.setOnClickListener(this);
        rlUndo.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        rlUndo.setVisibility(View.GONE);
        // The rotate row and ratio labels are built first, then the image is shown and the crop
        // rect is fitted to it.
        addTheViews();
        setUpRatioList();
        setTheViewHeightAndWidth();
    }


    private void setTheViewHeightAndWidth() {
        // Runs again after every rotation: it shows the bitmap fitted to the screen with zoom off
        // and sets the crop rect to the image's on-screen rect.
        imageTouchView.setImageBitmap(mainBitmap);
        imageTouchView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageTouchView.setZoom(false);
        RectF mCropRect = imageTouchView.getBitmapRect();
        //Keep Crop image rect  same as image rect
        crop_panel.setCropRect(mCropRect);
        Handler handler = new Handler(Looper.getMainLooper());
        // The bitmap rect is read again 200 ms later on the main thread and a free ratio (-1) is
        // applied to it, so the crop rect matches the image as laid out at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                crop_panel.setRatioCropRect(imageTouchView.getBitmapRect(), -1);
            }
        }, 200);
    }

    private void addTheViews() {
        // Inflated with no parent, so its layout params are set by hand below before it is added
        // to llEditOptionViews.
        View rotateView = getLayoutInflater().inflate(R.layout.rotatr_views, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout ivFlip = rotateView.findViewById(R.id.ivVertical);
        ivFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage(0);
            }
        });
        RelativeLayout ivLeftRotate = rotateView.findViewById(R.id.ivLeftRotate);
        ivLeftRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage(1);
            }
        });
        RelativeLayout ivRightRotate = rotateView.findViewById(R.id.ivRightRotate);
        ivRightRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage(2);
            }
        });
        RelativeLayout ivMirror = rotateView.findViewById(R.id.ivMirror);
        ivMirror.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage(3);
            }
        });
        lp.gravity = Gravity.CENTER;
        rotateView.setLayoutParams(lp);
        llEditOptionViews.addView(rotateView);

    }

    // 0: vertical flip, 1: rotate left, 2: rotate right, 3: mirror
    private void rotateImage(int rotationMode) {
        Matrix matrix = new Matrix();
        if (rotationMode == 3) {
            matrix.postScale(-1f, 1f);
        } else if (rotationMode == 0) {
            matrix.postScale(1f, -1f);
        } else if (rotationMode == 1) {
            matrix.postRotate(-90);
        } else if (rotationMode == 2) {
            matrix.postRotate(90);
        }
        // Builds a new bitmap from the whole source through the matrix with filtering, so a
        // 400×300 bitmap rotated by 90 becomes 300×400, while a mirror or flip keeps 400×300 and
        // reverses the pixels.
        mainBitmap = Bitmap.createBitmap(mainBitmap, 0, 0, mainBitmap.getWidth(), mainBitmap.getHeight(), matrix, true);
        imageTouchView.setImageBitmap(mainBitmap);
        // Resets the view and crop rect to the new bitmap's size, because a rotation swaps width
        // and height.
        setTheViewHeightAndWidth();
    }

    private void setUpRatioList() {
        ratioList.removeAllViews();
        View v;
        LinearLayout.LayoutParams ratioLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ratioLp.gravity = Gravity.CENTER_VERTICAL;
        // The margins are raw pixels, not dp.
        ratioLp.leftMargin = 20;
        ratioLp.rightMargin = 20;
        int listSize = dataList.size();
        for (int i = 0; i < listSize; i++) {
            v = new TextView(getActivity());
            ((TextView) v).setTextColor(UNSELECTED_COLOR);
            ((TextView) v).setTextSize(20);
            ((TextView) v).setText(dataList.get(i).getText());
            textViewList.add(((TextView) v));
            ratioList.addView(v, ratioLp);
            v.setTag(i);
            // The first label ("none") starts highlighted, matching the free ratio applied when
            // the image is first shown.
            if (i == 0)
                selctedTextView = (TextView) v;
            dataList.get(i).setIndex(i);
            // The tag ends up holding the RatioItem, which CropRationClick reads to get the ratio.
            v.setTag(dataList.get(i));
            v.setOnClickListener(mCropRationClick);
        }
        // The static block always adds ten items and nothing removes them, so selctedTextView is
        // set by the loop before this line.
        selctedTextView.setTextColor(SELECTED_COLOR);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ivBack:
                backToMain();
                break;
            case R.id.rlSave:
                // Taps within 5000 ms of the last accepted save are ignored; for example, a last
                // save at 100000 and a tap at 103000 give 3000 < 5000, so the tap returns.
                if (SystemClock.elapsedRealtime() - mLastClicked < 5000) {
                    return;
                }
                mLastClicked = SystemClock.elapsedRealtime();
                applyCropImage();
                break;
        }
    }

    public void applyCropImage() {
        // Each save builds its own pool, and shutdown right after submitting still lets the queued
        // crop task run, after which the pool's threads end.
        BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>(80);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, blockingQueue);
        CropImageTask cropImageTask = new CropImageTask();
        cropImageTask.executeOnExecutor(threadPoolExecutor);
        threadPoolExecutor.shutdown();
    }


    private final class CropRationClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Moves the highlight from the previous label to the tapped one, then refits the crop
            // rect to the current image rect at the tapped ratio.
            TextView ratioItem = (TextView) v;
            selctedTextView.setTextColor(UNSELECTED_COLOR);
            RatioItem tag = (RatioItem) v.getTag();
            //Set selected textView and crop Ratio
            selctedTextView = ratioItem;
            selctedTextView.setTextColor(SELECTED_COLOR);
            crop_panel.setRatioCropRect(imageTouchView.getBitmapRect(), tag.getRatio());

        }
    }

    private final class CropImageTask extends AsyncTask<Void, Void, Bitmap> {


        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Bitmap result) {
            super.onCancelled(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Map the on-screen crop rect back into bitmap coordinates
            RectF rf = crop_panel.getCropRect();
            Matrix mappedImageMatrix = imageTouchView.getImageViewMatrix();
            float[] values = new float[9];
            mappedImageMatrix.getValues(values);
            Matrix3 matrix3 = new Matrix3(values);
            Matrix3 inverseMatrix3 = matrix3.inverseMatrix();
            Matrix matrix = new Matrix();
            matrix.setValues(inverseMatrix3.getValues());
            matrix.mapRect(rf);
            // The float bounds are truncated to int, and createBitmap throws
            // IllegalArgumentException if the region reaches past the bitmap's edges.
            return Bitmap.createBitmap(mainBitmap, (int) rf.left, (int) rf.top, (int) rf.width(), (int) rf.height());
        }

        @Override
        protected void onPostExecute(Bitmap cropBitmap) {

            super.onPostExecute(cropBitmap);
            // A null result leaves the fragment open with the current crop.
            if (cropBitmap == null) {
                return;
            }
            // Hands the cropped bitmap to the host, resets the crop rect to the image rect, then
            // leaves the screen.
            activity.changeMainBitmap(cropBitmap, true);

            crop_panel.setCropRect(imageTouchView.getBitmapRect());
            backToMain();
        }
    }

    private void getBundlData() {

    }

    private void openProgress() {
        // Posts to the main thread so the dialog can be shown from any thread; it is created once
        // and shown only if it is not already showing.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressBar == null) {
                    progressBar = new ProgressBar(getActivity());
                }
                if (!progressBar.isShowing()) {
                    progressBar.show();
                }
            }
        });
    }

    ProgressBar progressBar;

    public void closeProgress(Context context) {
        try {
            // Dismissal is posted only while the dialog is showing, and any exception is printed
            // instead of thrown.
            if (progressBar != null && progressBar.isShowing()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.dismiss();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
