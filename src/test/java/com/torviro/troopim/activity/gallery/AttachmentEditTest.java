/*
 * Robolectric tests drive the attachment preview: two build it directly from PNG files in the
 * cache directory through openPicture, and one goes through login, a pick in Bob's chat and the
 * upload to the stub server. An edit is made by clicking its tool, acting on its view and clicking
 * save, after which the test reads the bitmap the preview now holds for the first picture. Every
 * edit step is followed by settle so that posted and background work has finished before the next
 * click. The field app and the socket bob are set only by the gray-scale test, which is why stop
 * checks each for null.
 */
package com.torviro.troopim.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouch;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.service.SendFromChatTest;

import ja.burhanrashid52.photoeditor.PhotoFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.socket.client.Socket;

/**
 * Editing an image before sending: the crop, the pen and the text each change the bitmap that goes
 * out, and so does an effect (its OpenGL renderer played by photoeditorstub.ImageFilterEngine).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentEditTest {
    private AppDriver app;
    private Socket bob;

    @After
    public void stop() throws Exception {
        if (bob != null) bob.close();
        if (app != null) {
            AppDriver.forgetEnqueuedWork(); // the upload work the send enqueued
            app.stop();
        }
    }

    @Test
    public void cropPenAndTextChangeTheBitmapToSend() throws Exception {
        // A white 200x100 picture, so the square crop visibly changes its shape.
        AttachmentPreviewActivity activity = openPicture(Color.WHITE);

        // crop to 1:1
        activity.findViewById(R.id.rlEditCrop).performClick();
        settle();
        ViewGroup ratios = activity.findViewById(R.id.ratio_list_group);
        // The second ratio child is clicked for the 1:1 crop, which the width-equals-height check
        // after the save confirms.
        ratios.getChildAt(1).performClick();
        activity.findViewById(R.id.rlSave).performClick();
        settle();
        Bitmap cropped = activity.imageUris.get(0).getBitmap();
        // A tolerance of 2 pixels allows for rounding in the crop rectangle.
        assertEquals(cropped.getWidth(), cropped.getHeight(), 2);

        // a red stroke across the picture
        activity.findViewById(R.id.rlEditPen).performClick();
        settle();
        View canvas = activity.findViewById(R.id.canvasDrawView);
        // The picture's rectangle on screen places the stroke inside the picture whatever scale it
        // is shown at; the 2-pixel inset keeps both ends inside.
        RectF shown = ((ImageViewTouch) activity.findViewById(R.id.imageTouchView)).getBitmapRect();
        touch(canvas, MotionEvent.ACTION_DOWN, shown.left + 2, shown.centerY());
        touch(canvas, MotionEvent.ACTION_MOVE, shown.right - 2, shown.centerY());
        touch(canvas, MotionEvent.ACTION_UP, shown.right - 2, shown.centerY());
        activity.findViewById(R.id.rlSave).performClick();
        settle();
        Bitmap drawn = activity.imageUris.get(0).getBitmap();
        // Compares the bitmap objects, so the save must have produced a new bitmap rather than
        // altering the cropped one.
        assertNotEquals(cropped, drawn);
        // The stroke runs across the vertical middle, so the centre pixel is red while a pixel in
        // the top row stays white.
        assertEquals(Color.RED, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        assertEquals(Color.WHITE, drawn.getPixel(drawn.getWidth() / 2, 1));

        // a text written on it
        activity.findViewById(R.id.rlEditText).performClick();
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TextEditorDialogFragment");
        // The dialog's form is read by position: child 0 is the text field, child 1 the colour row
        // and child 2 the control that confirms the text.
        ViewGroup form = (ViewGroup) dialog.getView();
        ((EditText) form.getChildAt(0)).setText("Hello");
        ((ViewGroup) form.getChildAt(1)).getChildAt(0).performClick(); // black
        form.getChildAt(2).performClick();
        settle();
        activity.findViewById(R.id.rlSave).performClick();
        settle();
        Bitmap written = activity.imageUris.get(0).getBitmap();
        assertTrue(countOf(Color.BLACK, written) > 0);
        // The pen-only bitmap holds no black, so any black pixel in the written one must come from
        // the text.
        assertEquals(0, countOf(Color.BLACK, drawn));
    }

    /** Alice, logged in, picks a red picture in Bob's chat, grays it in the preview and sends it: Bob gets it gray. */
    @Test
    public void grayScaleEffectGraysThePictureBobGets() throws Exception {
        app = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        bob = CallsTest.connect(app.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> bobGot = new LinkedBlockingQueue<>();
        bob.on("receive_message", args -> {
            JSONObject message = ((JSONArray) args[0]).optJSONObject(0);
            // The listener runs on the socket's thread, so messages are handed to the test thread
            // through a blocking queue.
            if (message.optInt("message_type") == 1) bobGot.add(message); // the uploaded picture's message
        });
        Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The channels 200, 40 and 40 differ widely, so equal channels after sending can only come
        // from the gray filter.
        red.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG is put into the media store so that the chat's image picker returns it.
        SendFromChatTest.inMediaStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "red.png", "image/png", Environment.DIRECTORY_PICTURES, png.toByteArray());
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.openChat(home, "Bob"));
        // The intent the chat started for the preview is kept so that the preview's result can be
        // delivered back to it.
        ShadowActivity.IntentForResult shown = SendFromChatTest.pick(chat, R.id.attachImage);
        AttachmentPreviewActivity activity = AppDriver.start(AttachmentPreviewActivity.class, shown.intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the edit screens take a save only 5 s after the device's clock started

        activity.findViewById(R.id.rlEditMagic).performClick();
        settle();
        ViewGroup options = activity.findViewById(R.id.llEditOptionViews);
        // The filter list is the last child of the options view.
        RecyclerView filters = (RecyclerView) options.getChildAt(options.getChildCount() - 1);
        // Scrolling first makes the list bind a view holder at that position; without it, looking
        // the holder up could return null.
        filters.scrollToPosition(PhotoFilter.GRAY_SCALE.ordinal());
        settle();
        filters.findViewHolderForAdapterPosition(PhotoFilter.GRAY_SCALE.ordinal()).itemView.performClick();
        activity.findViewById(R.id.rlSave).performClick();
        settle();
        activity.findViewById(R.id.sendMessage).performClick();
        AppDriver.waitFor(activity::isFinishing);
        // Delivers the preview's result code and intent to the chat, as the platform would when
        // the preview finishes, so the chat can start the send.
        shadowOf(chat).receiveResult(shown.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        SendFromChatTest.upload(RuntimeEnvironment.getApplication());

        AppDriver.waitFor(() -> !bobGot.isEmpty()); // the upload's reply comes through the main looper
        JSONObject got = bobGot.poll();
        Bitmap grayed;
        // The received message's attachment path is URL-encoded into the stub server's file
        // endpoint and the image is decoded from the response.
        try (InputStream in = new URL(app.server.url() + "/tm-api/messenger/file-path?file=" + URLEncoder.encode(got.getString("attachment"), "UTF-8")).openStream()) {
            grayed = BitmapFactory.decodeStream(in);
        }
        int pixel = grayed.getPixel(grayed.getWidth() / 2, grayed.getHeight() / 2);
        // A tolerance of 2 allows for rounding in the filter and in PNG encoding.
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.red(pixel), Color.blue(pixel), 2);
    }

    /** A caption made bold on the first of two pictures is still there, bold, after a swipe to the second and back. */
    @Test
    public void boldCaptionStaysAfterSwipingBack() throws Exception {
        // Two pictures give the pager a second page to swipe to.
        AttachmentPreviewActivity activity = openPicture(Color.WHITE, Color.BLUE);
        EditText caption = activity.findViewById(R.id.newMessage);
        caption.setText("hello");
        caption.setSelection(0, 5);
        // The caption's own selection callback is driven with its Bold menu item, as a tap on Bold
        // would, acting on the five selected characters.
        ActionMode.Callback menu = caption.getCustomSelectionActionModeCallback();
        ActionMode mode = caption.startActionMode(menu);
        menu.onActionItemClicked(mode, mode.getMenu().findItem(R.id.itembold));
        ViewPager pages = activity.findViewById(R.id.imageViewer);
        // Moving to page 1 and back to page 0 makes the preview swap captions between the
        // pictures.
        pages.setCurrentItem(1);
        settle();
        pages.setCurrentItem(0);
        settle();
        assertEquals("hello", caption.getText().toString().trim());
        // Exactly one style span must cover the five characters, so the bold span is neither lost
        // nor doubled by the swap.
        assertEquals(1, caption.getText().getSpans(0, 5, StyleSpan.class).length);
    }

    /** Opens the attachment preview on one picture of each colour, ready to take an edit's save. */
    private static AttachmentPreviewActivity openPicture(int... colors) throws Exception {
        ArrayList<ShareMedia> list = new ArrayList<>();
        // Each colour becomes a 200x100 PNG named pic followed by its index in the cache
        // directory, wrapped in a media entry holding both its path and its file URI.
        for (int i = 0; i < colors.length; i++) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic" + i + ".png");
            Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
            picture.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ShareMedia media = new ShareMedia();
            media.setFilePath(file.getPath());
            media.setUri(Uri.fromFile(file).toString());
            list.add(media);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachmentPreviewActivity.class)
                .putParcelableArrayListExtra("media_data", list).putExtra("user_id", "2").putExtra("user_name", "Bob").putExtra("entity_type", 1);
        // setup takes the activity through create, start and resume, so its views exist when it is
        // returned.
        AttachmentPreviewActivity activity = Robolectric.buildActivity(AttachmentPreviewActivity.class, intent).setup().get();

        // the edit screens take a save only 5 s after the device's clock started
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /**
     * Counts pixels whose ARGB value matches exactly, scanning every pixel, so a 200x100 bitmap
     * costs 20,000 reads.
     */
    private static int countOf(int color, Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time and event time are both the current uptime, with no meta keys held.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is handed back to the platform's pool once the view has dispatched it.
        event.recycle();
    }

    /** Lets posted work, layout and the edit screens' background tasks finish. */
    private static void settle() throws InterruptedException {
        // Each of the 10 rounds advances the main looper by 300 ms of virtual time and then sleeps
        // 50 ms of real time, so a background thread can post its result and the next round runs
        // it; in all, 3 s of virtual time pass.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
    }
}
