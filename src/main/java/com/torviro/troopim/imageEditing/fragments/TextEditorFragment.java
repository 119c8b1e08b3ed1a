/*
 * Lets the user place and edit text and emoji over an image through the PhotoEditor library, then
 * flattens the result into a PNG file and reloads it as the activity's new main bitmap.
 * setBitmapData supplies both the bitmap and the hosting activity before the view is built.
 * initViews opens the text dialog straight away when an activity is set. Text from the dialog
 * becomes a new text view. Tapping existing text calls onEditTextChangeListener, which reopens the
 * dialog prefilled and edits that view in place. Saving writes the file, decodes a sampled copy
 * sized to the editor view, and passes it on.
 */
package com.torviro.troopim.imageEditing.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;
import com.torviro.troopim.imageEditing.fragments.Dialogs.TextEditorDialogFragment;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Bitmaputils;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.io.IOException;

public class TextEditorFragment extends BaseEditFragment implements View.OnClickListener, OnPhotoEditorListener,
        EmojiBSFragment.EmojiListener {

    View view;
    private EmojiBSFragment mEmojiBSFragment;
    ImageButton ivBack;
    LinearLayout llEditOptionViews;
    RelativeLayout rlUndo,rlSave,rlEmoji,rlTextview;

    public PhotoEditor mPhotoEditor;
    PhotoEditorView photoEditorView;
    Bitmap mainBitmap;
    private Bitmap currentBitmap;

    public static TextEditorFragment getInstance() {
        TextEditorFragment textEditorFragment = new TextEditorFragment();
        return textEditorFragment;
    }

    @Override
    public void backToMain() {
        activity.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_text_layout, container, false);
        getBundlData();
        initViews();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    private void getBundlData(){

    }

    private void initViews() {
        photoEditorView=view.findViewById(R.id.photoEditorView);
        llEditOptionViews=view.findViewById(R.id.llEditOptionViews);
        rlUndo=view.findViewById(R.id.rlUndo);
        rlSave=view.findViewById(R.id.rlSave);
        ivBack=view.findViewById(R.id.ivBack);
        rlEmoji=view.findViewById(R.id.rlEmoji);
        rlTextview=view.findViewById(R.id.rlTextview);
        rlSave.setOnClickListener(this);
        rlUndo.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        rlEmoji.setOnClickListener(this);
        rlTextview.setOnClickListener(this);
        // The undo control is hidden on this screen.
        rlUndo.setVisibility(View.GONE);
        mEmojiBSFragment = new EmojiBSFragment();
        mEmojiBSFragment.setEmojiListener(this);
        // Pinch gestures resize text as well as move it.
        mPhotoEditor = new PhotoEditor.Builder(getActivity(), photoEditorView)
                .setPinchTextScalable(true) // set flag to make text scalable when pinch
                .build(); // build photo editor
        mPhotoEditor.setOnPhotoEditorListener(this);
        photoEditorView.getSource().setImageBitmap(mainBitmap);
        // The dialog and later saves need the activity passed in through setBitmapData.
        if(activity!=null){
            openTextDialog();
        }
    }


    public void setBitmapData(Bitmap bitmap, AttachmentPreviewActivity activity1){
        mainBitmap=bitmap;
        activity=activity1;
    }

    private void saveImage() {
        File file=null;
        // On API 30 and above the file goes under the helper's root; otherwise it goes in the
        // external storage root. The file name is the current time in milliseconds plus ".png".
        if(Build.VERSION.SDK_INT>=30)
            file = new File(FileFormatHelper.getInstance().android11root +
                    System.currentTimeMillis() + ".png");
        else
            file = new File(Environment.getExternalStorageDirectory() + File.separator
                    + System.currentTimeMillis() + ".png");

        try {
            file.createNewFile();
            // The library is told to clear the added views after saving and to keep transparency
            // in the PNG.
            SaveSettings saveSettings= new SaveSettings.Builder()
                    .setClearViewsEnabled(true)
                    .setTransparencyEnabled(true)
                    .build();

            mPhotoEditor.saveAsFile(file.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    // The saved file is decoded sampled to the editor view's current width and
                    // height.
                    currentBitmap=Bitmaputils.getSampledBitmap(imagePath,photoEditorView.getWidth(),
                            photoEditorView.getHeight());
                    if(currentBitmap==mainBitmap){
                        backToMain();
                        return;
                    }
                    activity.changeMainBitmap(currentBitmap,true);
                    backToMain();
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                    exception.printStackTrace();
                    // Resetting the debounce lets the user retry a failed save at once instead of
                    // waiting five seconds.
                    mLastClicked = 0;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // The same reset applies when the file cannot be created.
            mLastClicked = 0;
        }
    }

    public long mLastClicked = 0;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                backToMain();
                break;
            case R.id.rlSave:
                // Same five-second save debounce as in the pen screen; mLastClicked is set before
                // the save begins.
                if (SystemClock.elapsedRealtime() - mLastClicked < 5000){
                    return;
                }
                mLastClicked = SystemClock.elapsedRealtime();
                saveImage();
                break;
            case R.id.rlEmoji:
                // Needs a non-null activity to reach its fragment manager.
                mEmojiBSFragment.show(activity.getSupportFragmentManager(), mEmojiBSFragment.getTag());
                break;
            case R.id.rlTextview:
                openTextDialog();
                break;
        }
    }

    /**
     * Each call opens a fresh dialog. On done, the text is added as a new view styled only with
     * the chosen color.
     */
    private void openTextDialog(){
        TextEditorDialogFragment textEditorDialogFragment = TextEditorDialogFragment.show(activity);

        textEditorDialogFragment.setOnTextEditorListener(new TextEditorDialogFragment.TextEditor() {
            @Override
            public void onDone(String inputText, int colorCode) {
                final TextStyleBuilder styleBuilder = new TextStyleBuilder();
                styleBuilder.withTextColor(colorCode);
                mPhotoEditor.addText(inputText, styleBuilder);
            }
        });
    }

    @Override
    public void onEditTextChangeListener(final View rootView, String text, int colorCode) {
        final TextEditorDialogFragment textEditorDialogFragment = TextEditorDialogFragment.show(activity, text, colorCode);
        textEditorDialogFragment.setOnTextEditorListener(new TextEditorDialogFragment.TextEditor() {
            @Override
            public void onDone(String inputText, int colorCode) {
                final TextStyleBuilder styleBuilder = new TextStyleBuilder();
                styleBuilder.withTextColor(colorCode);
                mPhotoEditor.editText(rootView, inputText, styleBuilder);
            }
        });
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
    public void onEmojiClick(String emojiUnicode) {
        // Each chosen emoji is added as a new view on the editor.
        mPhotoEditor.addEmoji(emojiUnicode);
    }

    @Override
    public void onShow() {

    }
}
