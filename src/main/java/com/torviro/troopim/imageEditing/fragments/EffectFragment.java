/*
 * Applies a photo filter to a bitmap with the PhotoEditor library and returns the result to the
 * host activity. The bitmap given through setBitmapData is shown in a PhotoEditorView, with a
 * horizontal strip of filters from FilterAdapter below it. Picking a filter calls
 * onFilterSelected, which previews it in the editor. Save writes the edited image to a PNG file,
 * reads it back scaled to the view, and passes it to changeMainBitmap before going back.
 */
package com.torviro.troopim.imageEditing.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.imageEditing.fragments.Adapters.FilterAdapter;
import com.torviro.troopim.imageEditing.fragments.Listeners.FilterListener;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Bitmaputils;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.io.IOException;

public class EffectFragment extends BaseEditFragment implements View.OnClickListener, OnPhotoEditorListener, FilterListener {
    public PhotoEditor mPhotoEditor;
    private Bitmap currentBitmap;
    private Bitmap fliterBit;
    private String[] fliters;
    FilterAdapter filterAdapter;
    Bitmap mainBitmap;
    View view;
    LinearLayout llEditOptionViews;
    RelativeLayout rlUndo, rlSave;
    ImageButton ivBack;
    LinearLayout mFilterGroup;
    String filepath;
    public long mLastClicked = 0;
    PhotoEditorView photoEditorView;

    public static EffectFragment getInstance() {
        EffectFragment effectFragment = new EffectFragment();
        return effectFragment;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void backToMain() {
        activity.onBackPressed();
    }

    public void setBitmapData(Bitmap bitmap) {
        // Must be called before the view is created, since both the editor view and FilterAdapter
        // read mainBitmap.
        this.mainBitmap = bitmap;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_effects_layout, container, false);
        getBundlData();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound only after onCreateView returns, and the `view` field holds the same
        // view as the parameter.
        initViews();
    }

    private void initViews() {
        photoEditorView = view.findViewById(R.id.photoEditorView);
        llEditOptionViews = view.findViewById(R.id.llEditOptionViews);
        rlUndo = view.findViewById(R.id.rlUndo);
        rlSave = view.findViewById(R.id.rlSave);
        ivBack = view.findViewById(R.id.ivBack);
        // The filter strip is added before the editor is built, and the adapter gets this fragment
        // as its FilterListener along with mainBitmap.
        addTheView();
        rlSave.setOnClickListener(this);
        rlUndo.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        rlUndo.setVisibility(View.GONE);
        mPhotoEditor = new PhotoEditor.Builder(getActivity(), photoEditorView)
                .setPinchTextScalable(true).build();

        // This fragment receives the editor's callbacks, and each of those handlers below is
        // empty.
        mPhotoEditor.setOnPhotoEditorListener(this);

        // Filters from setFilterEffect are drawn over this source image, and they reach a file
        // only through saveAsFile.
        photoEditorView.getSource().setImageBitmap(mainBitmap);

    }

    private void addTheView() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        RecyclerView recyclerViews = new RecyclerView(getActivity());
        filterAdapter = new FilterAdapter(this, mainBitmap, getActivity());
        recyclerViews.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        recyclerViews.setLayoutParams(layoutParams);
        recyclerViews.setAdapter(filterAdapter);
        llEditOptionViews.addView(recyclerViews);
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
                // Same 5000 ms guard as in CropFragment: a second save within five seconds of an
                // accepted one is ignored.
                if (SystemClock.elapsedRealtime() - mLastClicked < 5000) {
                    return;
                }
                mLastClicked = SystemClock.elapsedRealtime();
                saveImage();
                break;
        }
    }

    private void saveImage() {
        File file;
        // On API 30 and above the file goes under FileFormatHelper's android11root, and below that
        // under the external storage root; either way it is named by the current epoch
        // milliseconds plus ".png".
        if (Build.VERSION.SDK_INT >= 30) {
            file = new File(FileFormatHelper.getInstance().android11root + System.currentTimeMillis() + ".png");
        } else {
            file =
                    new File(Environment.getExternalStorageDirectory() + File.separator + System.currentTimeMillis()
                            + ".png");
        }
        File parentDir = file.getParentFile();
        // Creates any missing parent folders so that createNewFile below can succeed.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        try {
            // If the file cannot be created, the IOException skips the save entirely and is only
            // printed.
            file.createNewFile();
            SaveSettings saveSettings = new SaveSettings.Builder()
                    .setClearViewsEnabled(true)
                    .setTransparencyEnabled(true)
                    .build();
            mPhotoEditor.saveAsFile(file.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    // The saved file is decoded again, sampled to the editor view's size, and the
                    // == check compares references, not pixels.
                    currentBitmap = Bitmaputils.getSampledBitmap(imagePath, photoEditorView.getWidth(), photoEditorView.getHeight());
                    if (currentBitmap == mainBitmap) {
                        backToMain();
                        return;
                    }
                    activity.changeMainBitmap(currentBitmap, true);
                    backToMain();
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFilterSelected(PhotoFilter photoFilter) {
        // Only changes the preview in the editor view; the filtered image is written and handed
        // back only on save.
        mPhotoEditor.setFilterEffect(photoFilter);
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {

    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {

    }

    @Override
    public void onTouchSourceImage(MotionEvent event) {

    }

    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {

    }

    @Override
    public void onDestroy() {
        // Recycles fliterBit when it holds a bitmap that is not yet recycled, before the parent's
        // teardown runs.
        if (fliterBit != null && !fliterBit.isRecycled()) {
            fliterBit.recycle();
        }
        super.onDestroy();
    }

    private void getBundlData() {

    }


}
