/*
 * Lets the user paint strokes over an image and then bakes those strokes into a copy of it. The
 * base bitmap is shown in a zoomable ImageViewTouch, while strokes go to a CanvasDrawView whose
 * color and width follow the color slider and the width seek bar. Saving runs a background task
 * that inverts the view's display matrix to map the overlay back onto image pixels, then hands the
 * result to the activity and goes back. A handler published in HandlerHolder lets other code show
 * the redo button, and it is unregistered when the view is destroyed. setBitmapData must run
 * before the view is created, because initViews reads mainBitmap.
 */
package com.torviro.troopim.imageEditing.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.imageEditing.fragments.CustomViews.CanvasDrawView;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ColorSeekBar;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouch;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouchBase;
import com.torviro.troopim.imageEditing.fragments.CustomViews.PaintModeView;
import com.torviro.troopim.imageEditing.fragments.Dialogs.ColorPicker;
import com.torviro.troopim.imageEditing.fragments.Utilitys.EditCache;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Matrix3;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PenFragment extends BaseEditFragment implements View.OnClickListener{

    View view;
    ImageViewTouch imageTouchView;
    ImageButton ivBack;
    LinearLayout llEditOptionViews;
    LinearLayout llEditUNdoSave;
    RelativeLayout rlUndo,rlSave,rlRendo;
    SeekBar colorSeekbar;
    CanvasDrawView canvasDrawView;
    public boolean isEraser=false;
    Bitmap mainBitmap;
    ColorSeekBar colorSlider;
    float strokeWidth=10;
    SeekBar mStokenWidthSeekBar;

    private ColorPicker mColorPicker;
    int red,green,blue;
    private EditCache mEditCache=new EditCache();
    ProgressBar progressBar;
    private SaveCustomPaintTask mSavePaintImageTask;

    public static PenFragment getInstance() {
        PenFragment penFragment = new PenFragment();
        return penFragment;
    }

    PaintModeView paint_thumb;
    String filepath;

    int width=0;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment. Only message what 0 is acted on, and its obj must be a boxed Integer or the
     * cast throws.
     */
    Handler uiHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what==0){
                int VIWE_COLOR=(int)msg.obj;
                updateTheUndoRendoViews(VIWE_COLOR);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit_pen_layout, container, false);
        // Published so code outside this fragment can post messages here. onDestroyView withdraws
        // it.
        HandlerHolder.penFragmentHandler = uiHandler;
        getBundlData();
        initViews();
        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The change is posted to the main looper, so this can be called from any thread. Nothing is
     * posted when the redo view is already visible.
     */
    private void updateTheUndoRendoViews(int VIEW_COLOR){
        if(rlRendo!=null&&rlRendo.getVisibility()!=View.VISIBLE){
            Handler uiHandler=new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    rlRendo.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void initViews() {
        imageTouchView=view.findViewById(R.id.imageTouchView);
        ivBack=view.findViewById(R.id.ivBack);
        llEditOptionViews=view.findViewById(R.id.llEditOptionViews);
        llEditUNdoSave=view.findViewById(R.id.llEditUNdoSave);
        rlUndo=view.findViewById(R.id.rlUndo);
        rlSave=view.findViewById(R.id.rlSave);
        rlRendo=view.findViewById(R.id.rlRendo);
        rlRendo.setVisibility(View.VISIBLE);
        colorSeekbar=view.findViewById(R.id.colorSeekbar);
        colorSlider=view.findViewById(R.id.colorSlider);
        canvasDrawView=view.findViewById(R.id.canvasDrawView);
        mStokenWidthSeekBar=view.findViewById(R.id.mStokenWidthSeekBar);
        // Initial color handed to the color picker: full red, no green or blue.
        red=255;
        green=0;
        blue=0;
        mColorPicker=new ColorPicker(getActivity(),red,green,blue);
        addTheColorPicker();
        colorSlider.setColorSeeds(R.array.text_colors);
        colorSlider.setThumbHeight(30);
        colorSlider.setMaxPosition(100);
        colorSlider.setDisabledColor(Color.GRAY);
        // Every color change also reapplies the current width and leaves eraser mode, through
        // updatePaintView.
        colorSlider.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
                updatePaintView(colorSlider.getColor());
            }
        });
        rlRendo.setOnClickListener(this);
        rlSave.setOnClickListener(this);
        rlUndo.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        // mainBitmap comes from setBitmapData. If that was not called before the view was created,
        // the view gets null.
        imageTouchView.setImageBitmap(mainBitmap);
        imageTouchView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageTouchView.setZoom(true);
        mStokenWidthSeekBar.setMax(100);
        // The progress is set before the listener is attached, so this initial value of 10 does
        // not trigger a paint update.
        mStokenWidthSeekBar.setProgress((int) strokeWidth);
        mStokenWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The width is the raw progress, from 0 to 100, so a width of 0 can reach the draw
                // view.
                strokeWidth=i;
                updatePaintView(colorSlider.getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void getBundlData(){

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared slot only while it still holds this fragment's handler, so a
        // registration made by a newer instance is left in place.
        if(HandlerHolder.penFragmentHandler == uiHandler){
            HandlerHolder.penFragmentHandler = null;
        }
    }

    private void addTheColorPicker(){

    }

    /**
     * Any color or width change switches back from eraser to normal paint.
     */
    private void updatePaintView(int paintColor){
        isEraser=false;
        canvasDrawView.setPaintColor(paintColor);
        canvasDrawView.setPaintStrokeWidth(strokeWidth);
    }

    @Override
    public void backToMain() {
        activity.onBackPressed();
    }

    public long mLastClicked = 0;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                backToMain();
                break;
            case R.id.rlUndo:
                undoClick();
                break;
            case R.id.rlRendo:
                redoClick();
                break;
            case R.id.rlSave:
                // This is a five-second debounce. For example, a save at elapsed time 1000 ms
                // blocks a click at 4000 ms (difference 3000) but allows one at 6500 ms. Because
                // mLastClicked starts at 0, the first click passes once the device has been up at
                // least 5 s.
                if (SystemClock.elapsedRealtime() - mLastClicked < 5000){
                    return;
                }
                mLastClicked = SystemClock.elapsedRealtime();
                saveImage();
                break;
        }
    }

    /**
     * Each save builds its own executor and runs one task on it. shutdown() lets that
     * already-submitted task finish while refusing any new work.
     */
    private void saveImage(){
        int KEEP_ALIVE_TIME = 10;
        TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
        LinkedBlockingQueue<Runnable> taskQueue =
                new LinkedBlockingQueue<Runnable>(80);
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                60,       // Initial pool size
                80,       // Max pool size
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                taskQueue);
        new SaveCustomPaintTask().executeOnExecutor(executor);
        executor.shutdown();
    }

    protected void undoClick() {
        canvasDrawView.undo();
    }

    protected void redoClick() {
        canvasDrawView.redo();
    }

    protected void setStokeWidth(){
        mStokenWidthSeekBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also resets the brush width to 10 for the next time this fragment is shown.
     */
    public void setBitmapData(Bitmap bitmap){
        mainBitmap=bitmap;
        strokeWidth=10;
    }

    private final class SaveCustomPaintTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Only the scale entries (0 and 4) and the translation entries (2 and 5) of the matrix are
         * used, and the translation is truncated to whole pixels. For example, if the view scales
         * by 2 and shifts by (100, 50), the inverse is scale 0.5 and shift (-50, -25), so overlay
         * point (300, 150) lands on image pixel (100, 50).
         */
        public void handleImage(Canvas canvas, Matrix m) {

            float[] f = new float[9];
            m.getValues(f);
            int dx = (int) f[2];
            int dy = (int) f[5];
            float scale_x = f[0];
            float scale_y = f[4];
            // save/restore keeps this translate and scale from affecting anything drawn on the
            // canvas later.
            canvas.save();
            canvas.translate(dx, dy);
            canvas.scale(scale_x, scale_y);
            canvas.drawBitmap(canvasDrawView.getBitmap(), 0, 0, null);
            canvas.restore();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            /*
             * we should transform the paint bit map with the current
             * matrix that is being used to translate the image shown to screen
             */
            Matrix current = imageTouchView.getImageViewMatrix();

            // Copied into a mutable ARGB_8888 bitmap so a Canvas can draw on it.
            Bitmap finalBitmap = Bitmap.createBitmap(mainBitmap).copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(finalBitmap);
            float[] matrixf = new float[9];
            current.getValues(matrixf);
            Matrix3 currentm = new Matrix3(matrixf);
            // The view matrix maps image pixels to screen positions. Its inverse maps the
            // screen-sized paint overlay back into image pixels.
            Matrix3 inversem = currentm.inverseMatrix();

            Matrix m = new Matrix();
            m.setValues(inversem.getValues());
            handleImage(canvas, m);
            return finalBitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // Runs on the main thread. It caches the old and new bitmaps, replaces the activity's
            // main bitmap, and leaves the pen screen.
            switchMainBit(mainBitmap,result);
            activity.changeMainBitmap(result, true);
            backToMain();
        }
    }

    /**
     * The dialog is created lazily on the first call and shown only if it is not already showing.
     * All of this work is posted to the main looper.
     */
    private void openProgress(){
        Handler uiHandler=new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(progressBar==null){
                    progressBar=new ProgressBar(getActivity());
                }
                if(!progressBar.isShowing()){
                    progressBar.show();
                }
            }
        });
    }

    /**
     * The isShowing check runs on the calling thread, but the dismiss itself is posted to the main
     * looper.
     */
    public void closeProgress(Context context){
        try{
            if(progressBar!=null&&progressBar.isShowing()){
                Handler uiHandler=new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.dismiss();
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Both bitmaps are pushed only when the old one is present and not recycled; otherwise nothing
     * is cached.
     */
    public void switchMainBit(Bitmap oldBit,Bitmap newBit){
        if(oldBit!=null&&!oldBit.isRecycled()){
            mEditCache.push(oldBit);
            mEditCache.push(newBit);
        }
    }
}
