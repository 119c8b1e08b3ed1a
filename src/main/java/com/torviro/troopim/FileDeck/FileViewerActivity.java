/*
 * Full-screen viewer for one shared file, read from the launching intent either as a chat gallery
 * entry or as a deck file copied into the same model. onCreate applies the saved theme, publishes
 * a handler that closes the screen when this message is deleted elsewhere, reads the intent in
 * getBundleData and then builds the screen in initview. initview picks an image, GIF, video, audio
 * or generic icon presentation from the file type. Audio runs through one MediaPlayer plus a
 * handler loop that moves the seek bar, and video through the VideoView. The toolbar opens a share
 * sheet, the info screen, or a delete confirmation that removes the message locally and then on
 * the server or in an offline queue.
 */
package com.torviro.troopim.FileDeck;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.CustomView.ZoomImageView;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.DownloadTask;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself so the four toolbar views share one onClick switch; the
 * image, video and audio controls get their own anonymous listeners in initview.
 */
public class FileViewerActivity extends AppBaseCompactActivity implements View.OnClickListener {

    /**
     * The file on screen. getBundleData sets it once, and initview and the delete, share and info
     * actions all read it, so getBundleData must run before any of them.
     */
    GalleryModel galleryModel;

    ImageButton actionBack,playAudio;

    TextView actionLable;
    ZoomImageView imageViewer;
    ImageView video_button, expanded_image;
    /**
     * Display name of the other party in the chat, looked up in getBundleData and left empty for
     * deck files; DownloadTask receives it.
     */
    String fileUserName;
    ConversationTable conversationTable;
    UsersTable usersTable;
    VideoView video;
    /**
     * Set true only when video playback starts from the play button, and cleared on completion, on
     * error, or when an image or GIF is shown.
     */
    private boolean is_video_playing = false;

    RelativeLayout rlInfo, rlShare, rlDelete, rlDownload;
    ImageView ivInfo, ivShare, ivDelete;
    /**
     * Taken from the intent; when true, the info button goes back instead of opening another info
     * screen on top.
     */
    private boolean fromInfoPage = false;

    BottomSheetDialog dialog;

    /**
     * Created on the main thread while the activity is constructed, so messages posted to it
     * through HandlerHolder.fileViewrHandler run on the UI thread, where finish may be called.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // a message of this file was deleted elsewhere
            if (msg.what == 100006) {
                if (msg.obj != null) {
                    try {
                        JSONObject responseObj = (JSONObject) msg.obj;

                        // The event applies only when its entity type matches this file and its
                        // user_id or entity_id equals this file's receiver id. The loop then
                        // closes the viewer at the first deleted id equal to this file's message
                        // id, so deleting other messages of the same chat leaves the viewer open.
                        if (responseObj.optInt("entity_type") == galleryModel.getEntity() && (responseObj.optString("user_id").equals(galleryModel.getReceiverid()) || responseObj.optString("entity_id").equals(galleryModel.getReceiverid()))) {
                            JSONArray messageIDArray = responseObj.optJSONArray("message_id");
                            if (messageIDArray != null && messageIDArray.length() > 0) {
                                for (int i = 0; i < messageIDArray.length(); i++) {
                                    if (messageIDArray.get(i).toString().equals(galleryModel.getMessageID())) {
                                        finish();
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };

    /**
     * Single player for the audio case, created in initview or playTheMediaPlayer. onBackPressed
     * releases it when it is playing, and onDestroy releases whatever is left.
     */
    MediaPlayer mediaPlayer;
    /**
     * False until the first prepare completes and again after playback completes; the play button
     * uses it to choose between preparing from the start and toggling pause.
     */
    boolean isPlayerStarted = false;
    LinearLayout audioControlsPannel;
    TextView audioMessageTime;
    SeekBar audioProgress;
    /**
     * Drives mRunnable. It is set to null to stop the progress loop and recreated lazily by
     * updateProgressBar and playTheMediaPlayer, so every use must check it for null.
     */
    private Handler mHandler = new Handler();
    ImageView gif_attachment;

    /**
     * Progress loop: each run moves the seek bar to the player's position and posts itself again
     * one second later.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            if (mediaPlayer != null) {
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();
                // Updating progress bar
                int progress = (int) (Helper.getInstance().getProgressPercentage(currentDuration,
                        totalDuration));

                audioProgress.setProgress(progress);
                // Once playback has stopped, the loop ends itself by dropping its handler, and the
                // null check below then skips the repost. If mediaPlayer is null, the handler is
                // kept and the loop keeps polling every second.
                if (!mediaPlayer.isPlaying()) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }
            }
            if (mHandler != null) {
                mHandler.postDelayed(this, 1000);
            }

        }
    };

    SharedPreferences sharedPreferences;

    /**
     * Follows the system dark mode only on Android 10 and later, and only when the user has not
     * picked a theme or has picked the system default. A uiMode equal to either checked value
     * recreates the activity, which runs onCreate and its theme setup again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isSystemTheme = sharedPreferences.getBoolean("theme_default", false);
            if (isThemeSelected == false || isSystemTheme == true) {
                if (newConfig.uiMode == 17) {
                    recreate();
                } else if (newConfig.uiMode == 33) {
                    recreate();
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters. setTheme must run before setContentView so the layout is inflated with the
     * chosen style, usersTable must exist before getBundleData looks up names, and getBundleData
     * must fill galleryModel before initview reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }

        // A stored theme value of 1 selects the dark style; any other value, including the default
        // 0 when nothing is stored, selects the light one.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.fileviewer_layout);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Publishes this instance's handler so other code can report deleted messages to an open
        // viewer; onDestroy clears it only if it still points here.
        HandlerHolder.fileViewrHandler = uiHandler;
        // The system short animation time, used as the duration of both the zoom-in and zoom-out
        // animations.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        conversationTable = ConversationTable.getInstance(FileViewerActivity.this);

        if (usersTable == null) {
            usersTable = UsersTable.getInstance(FileViewerActivity.this);
        }

        getBundleData();
        initview();
    }

    /**
     * The object extra holds either a FileModel from the deck or a GalleryModel from a chat. The
     * deck branch returns early, so the name lookup below runs only for chat files.
     */
    private void getBundleData() {
        fromInfoPage = getIntent().getBooleanExtra("fromInfoPage", false);
        if (getIntent().getSerializableExtra("object") instanceof FileModel) {
            // A file of the user's own deck (Navigation.openFilePreview with a FileModel) is shown
            // through the same model as a chat file of the user's own.
            FileModel fileModel = (FileModel) getIntent().getSerializableExtra("object");
            // Only id, path, type, name and the downloaded flag are copied. Message id, entity,
            // sender and receiver keep whatever a new GalleryModel holds, and the delete handler
            // and delete request read those fields.
            galleryModel = new GalleryModel();
            galleryModel.setId(String.valueOf(fileModel.getFileId()));
            galleryModel.setPath(fileModel.getFilePath());
            galleryModel.setType(fileModel.getType());
            galleryModel.setFileName(fileModel.getFileName());
            galleryModel.setDownloaded(fileModel.isDownloaded());
            fileUserName = "";
            return;
        }
        galleryModel = (GalleryModel) getIntent().getSerializableExtra("object");

        // The name shown is the other party's. With entity type 2 that is always the receiver;
        // otherwise it is the receiver when the logged-in user sent the file and the sender when
        // someone else did.
        if (galleryModel.getEntity() == 2) {
            fileUserName = usersTable.getProfile(galleryModel.getReceiverid()).getName();
        } else {
            if (galleryModel.getSenderid().equals(AppSocket.loginUserID)) {
                fileUserName = usersTable.getProfile(galleryModel.getReceiverid()).getName();
            } else {
                fileUserName = usersTable.getProfile(galleryModel.getSenderid()).getName();
            }
        }

    }

    /**
     * Binds the views, sets the title from the file name, wires the toolbar and then shows one
     * presentation chosen by the file type.
     */
    private void initview() {
        actionBack = findViewById(R.id.actionBack);
        actionLable = findViewById(R.id.actionLable);
        imageViewer = findViewById(R.id.imageViewer);
        gif_attachment = findViewById(R.id.gif_attachment);
        expanded_image = findViewById(R.id.expanded_image);
        video_button = findViewById(R.id.video_button);
        playAudio = findViewById(R.id.playAudio);
        video = findViewById(R.id.video);
        audioControlsPannel = findViewById(R.id.audioControlsPannel);
        audioMessageTime = findViewById(R.id.audioMessageTime);
        audioProgress = findViewById(R.id.audioProgress);

        // The title comes from the last path segment, with every character other than letters,
        // digits, spaces and dots turned into an underscore. For example, uploads/My File(1).pdf
        // gives My File_1_.pdf here and, once the extension is cut below, the title My File_1_.
        final String[] imgNameData = galleryModel.getPath().split("/");
        final String imageName = imgNameData[imgNameData.length - 1].
                replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("\"", "");
        final String[] actualnameData = imageName.split("/");
        String actualName = actualnameData[actualnameData.length - 1];

        // title is the file name without its extension
        int extensionIndex = actualName.lastIndexOf(".");
        // A name without a dot is kept whole. Only the part after the last dot is cut, so
        // archive.tar.gz becomes archive.tar.
        if (extensionIndex >= 0) {
            actualName = actualName.substring(0, extensionIndex);
        }

        actionLable.setText(actualName);


        rlInfo = (RelativeLayout) findViewById(R.id.rlInfo);
        rlShare = (RelativeLayout) findViewById(R.id.rlShare);
        rlDelete = (RelativeLayout) findViewById(R.id.rlDelete);

        ivShare = (ImageView) findViewById(R.id.ivShare);
        ivDelete = (ImageView) findViewById(R.id.ivDelete);
        ivInfo = (ImageView) findViewById(R.id.ivInfo);

        // All four toolbar views route to this activity's onClick.
        rlInfo.setOnClickListener(this);
        rlDelete.setOnClickListener(this);
        rlShare.setOnClickListener(this);
        actionBack.setOnClickListener(this);
        ivInfo.setImageResource(R.drawable.ic_info_big);
        ivShare.setImageResource(R.drawable.ic_sharenew_big);
        ivDelete.setImageResource(R.drawable.ic_deletefile_big);

        String path = galleryModel.getPath();


        // Files not yet downloaded are shown from the path the helper derives from the stored one,
        // and downloaded files use the stored path as is. Each case below captures this choice in
        // a final copy for its listener.
        if (galleryModel.isDownloaded() == false) {
            path = Helper.getInstance().getAttachmentPath(this, galleryModel.getPath());
        }

        // 1 image, 2 video, 3 audio, anything else shows the attachment icon
        switch (galleryModel.getType()) {
            default:
                audioControlsPannel.setVisibility(View.GONE);
                gif_attachment.setVisibility(View.GONE);
                int iconId = Helper.getInstance().getAttachmentIcon(galleryModel.getType());
                video_button.setVisibility(View.GONE);
                video.setVisibility(View.GONE);
                imageViewer.setVisibility(View.VISIBLE);
                imageViewer.setImageResource(iconId);
                // Copied into a final local because the anonymous listener can only capture
                // effectively final variables, and path is reassigned above.
                String finalPath = path;
                imageViewer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With file sharing enabled, the file is handed to an outside opener;
                        // otherwise it opens in the in-app document viewer with the server image
                        // path prefixed.
                        if (AppSocket.FILE_SHARING_IS_ENABLED) {
                            Navigation.getInstance().openFiles(FileViewerActivity.this, finalPath, galleryModel.getId());
                        } else {
                            Navigation.getInstance().docViewer(getSupportFragmentManager(), Api.getImagePath() + finalPath, galleryModel.getId());
                        }
                    }
                });


                break;

            case 1:
                audioControlsPannel.setVisibility(View.GONE);
                // GIFs are loaded by Glide into a drawable target that can animate them, keeping
                // the source in the disk cache; other images go through the zoomable view.
                if (FileFormatHelper.getInstance().isGif(path)) {
                    is_video_playing = false;
                    imageViewer.setVisibility(View.GONE);
                    gif_attachment.setVisibility(View.VISIBLE);
                    GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(gif_attachment);

                    Glide.with(this)
                            .load(path)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(imageViewTarget);

                } else {
                    try {
                        int[] location = new int[2];
                        imageViewer.getLocationOnScreen(location);

                        if (galleryModel.getType() == 1) {
                            imageViewer.setVisibility(View.VISIBLE);
                            gif_attachment.setVisibility(View.GONE);
                            is_video_playing = false;
                            try {
                                // Decoding the full image into the zoom view can exhaust memory.
                                // On OutOfMemoryError the code falls back to a Glide load into
                                // expanded_image with the zoom-in animation, and a second failure
                                // only shows a toast.
                                imageViewer.setImageURI(Uri.parse(path));
                            } catch (OutOfMemoryError e) {
                                try {
                                    expanded_image.setVisibility(View.VISIBLE);
                                    imageViewer.setVisibility(View.GONE);
                                    zoomImageFromThumb(imageViewer, path);
                                } catch (OutOfMemoryError e2) {
                                    ToastUtil.getInstance().showToast(FileViewerActivity.this, "OutOfMemory");
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            is_video_playing = false;
                            imageViewer.setVisibility(View.GONE);
                            gif_attachment.setVisibility(View.VISIBLE);

                            Glide.with(FileViewerActivity.this)
                                    .load(path)
                                    .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_attachment_img_white))
                                    .error(R.drawable.ic_attachment_img_white)

                                    .into(gif_attachment);


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                break;
            // Video starts only when the play button is tapped; the tap swaps the button for the
            // VideoView and attaches a MediaController for seeking and pausing.
            case 2:
                gif_attachment.setVisibility(View.GONE);
                imageViewer.setVisibility(View.GONE);
                video_button.setVisibility(View.VISIBLE);
                audioControlsPannel.setVisibility(View.GONE);
                String finalPath1 = path;
                video_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        imageViewer.setVisibility(View.GONE);
                        video_button.setVisibility(View.GONE);
                        gif_attachment.setVisibility(View.GONE);
                        video.setVisibility(View.VISIBLE);
                        try {
                            video.setVideoURI(Uri.parse(finalPath1));
                            is_video_playing = true;
                            MediaController mediaController = new MediaController(FileViewerActivity.this);
                            video.setMediaController(mediaController);
                            video.requestFocus();
                            video.start();

                            // When playback ends, the play button is shown again so the video can
                            // be replayed.
                            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    is_video_playing = false;
                                    video.setVisibility(View.GONE);
                                    imageViewer.setVisibility(View.GONE);
                                    gif_attachment.setVisibility(View.VISIBLE);
                                    video_button.setVisibility(View.VISIBLE);
                                }
                            });
                            // Returning true marks the error as handled, which stops VideoView
                            // from showing its own error dialog. With file sharing enabled, the
                            // file is opened outside the app instead.
                            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    is_video_playing = false;

                                    if (AppSocket.FILE_SHARING_IS_ENABLED) {
                                        Navigation.getInstance().openFiles(FileViewerActivity.this, galleryModel.getPath(), galleryModel.getId());
                                    }
                                    return true;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            is_video_playing = false;
                        }

                    }
                });
                break;

            // Only the audio panel is shown, and nothing plays until the play button is pressed.
            case 3:
                audioControlsPannel.setVisibility(View.VISIBLE);
                gif_attachment.setVisibility(View.GONE);
                video_button.setVisibility(View.GONE);
                video.setVisibility(View.GONE);
                imageViewer.setVisibility(View.GONE);
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                String finalPath2 = path;
                playAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The first press, and the first press after playback completes, prepare
                        // the file from the start; later presses pause or resume the same player.
                        if (!isPlayerStarted) {
                            playTheMediaPlayer(finalPath2);
                        } else {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                // Pausing stops the progress loop but keeps mHandler; resuming
                                // starts the loop again through updateProgressBar.
                                mHandler.removeCallbacks(mRunnable);
                                playAudio.setImageResource(R.drawable.ic_stop_recording);
                            } else {
                                playAudio.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mediaPlayer.start();
                                        playAudio.setImageResource(R.drawable.ic_play_recording);
                                        updateProgressBar();
                                    }
                                });
                            }
                        }
                    }
                });
        }
    }

    /**
     * The running zoom animation, or null. Each new zoom cancels it first so two animations never
     * move expanded_image at once, and every listener resets it when its animation ends or is
     * cancelled.
     */
    private Animator mCurrentAnimator;
    private int mShortAnimationDuration;

    /**
     * Loads the image into expanded_image and animates it from the thumbnail's on-screen rectangle
     * to the full relative_layout area. Tapping the expanded image plays the same animation back
     * and hides it.
     */
    private void zoomImageFromThumb(final View thumbView, String imageUrl) {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        Glide.with(this)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(expanded_image);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        thumbView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.relative_layout).getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rectangles are shifted by the container's offset so they share the container's
        // origin, and the X and Y animations below move between them in that space.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        // Keeps the aspect ratio of the final area: the start rectangle is widened or heightened
        // around its centre until its shape matches, and startScale is the ratio of the matching
        // sides. For a 100x100 thumbnail and a 1080x1920 area, 0.5625 is not above 1, so
        // startScale is 100/1080, about 0.093. The start height becomes about 178, and top and
        // bottom each move out by about 39, with the int Rect fields truncating the results.
        float startScale;
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        // The thumbnail stays hidden while the expanded copy is on top, and is restored only when
        // the zoom-out ends or is cancelled.
        thumbView.setAlpha(0f);
        expanded_image.setVisibility(View.VISIBLE);
        // The pivot sits at the top-left corner, so scaling grows the view from the point the X
        // and Y animations move.
        expanded_image.setPivotX(0f);
        expanded_image.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(expanded_image, View.X,
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expanded_image, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expanded_image, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(expanded_image, View.SCALE_Y, startScale, 1f));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;

        // Final copy for the zoom-out listener, since startScale is assigned in two branches.
        final float startScaleFinal = startScale;
        expanded_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }


                // Zoom-out animates from the current values back to the start rectangle and scale,
                // so tapping during a zoom-in reverses from wherever it stopped.
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator
                        .ofFloat(expanded_image, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expanded_image,
                                        View.Y, startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expanded_image,
                                        View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expanded_image,
                                        View.SCALE_Y, startScaleFinal));
                set.setDuration(mShortAnimationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        thumbView.setAlpha(1f);
                        expanded_image.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        thumbView.setAlpha(1f);
                        expanded_image.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }


    /**
     * Handles the four toolbar views registered in initview. Share opens the bottom sheet, and
     * delete asks for confirmation first.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.rlShare:
                showOptions(galleryModel);
                break;
            case R.id.rlDelete:
                confirmationDalog(galleryModel);
                break;
            case R.id.rlInfo:
                if (fromInfoPage) {
                    onBackPressed();
                } else {
                    Navigation.getInstance().openFileInfo(FileViewerActivity.this, galleryModel, null);
                }
                break;
        }


    }


    /**
     * Pauses audio when the activity leaves the foreground and drops mHandler so the progress loop
     * stops. The pause is posted to the play button's queue, so it runs after onPause returns.
     */
    @Override
    protected void onPause() {


        if (audioControlsPannel != null && audioControlsPannel.getVisibility() == View.VISIBLE) {

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playAudio.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaPlayer.pause();
                        if (mRunnable != null && mHandler != null) {
                            mHandler.removeCallbacks(mRunnable);
                            mHandler = null;
                        }
                        playAudio.setImageResource(R.drawable.ic_stop_recording);
                    }
                });
            }
        }
        super.onPause();
    }

    /**
     * Stops media before leaving. A playing player is released here, so onDestroy finds it null,
     * and a visible video is stopped.
     */
    @Override
    public void onBackPressed() {

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.release();
            mediaPlayer = null;
            if (mRunnable != null && mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
        }
        // The VideoView becomes visible only after its play button is tapped, so an untouched
        // video needs no stop.
        if (video != null && video.getVisibility() == View.VISIBLE) {
            video.stopPlayback();
        }
        // At most one handler gets message 101, checked in this order: videoConferenceHandler,
        // then callPreview, then callerView. Each is sent only when its Helper flags and the
        // full-screen flag are set and the handler is registered.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, FileViewerActivity.this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        super.onBackPressed();
    }

    /**
     * Clears the global handler only if it still belongs to this instance, so a viewer opened
     * later stays registered; then stops the progress loop and releases any player left.
     */
    @Override
    protected void onDestroy() {
        if (HandlerHolder.fileViewrHandler == uiHandler) {
            HandlerHolder.fileViewrHandler = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Dims the download button, then starts DownloadTask from a background thread. A path that
     * already contains the server image path is downloaded as is, and any other path gets that
     * prefix first.
     */
    private void downloadTheFile(GalleryModel galleryModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlDownload.getBackground().setAlpha(128);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (galleryModel.getPath().contains(Api.getImagePath())) {
                    DownloadTask task = new DownloadTask(FileViewerActivity.this,
                            galleryModel.getPath(), galleryModel.getMessageID(), fileUserName,
                            galleryModel.getReceiverid(), galleryModel.getSenderid(), false);

                    task.execute(galleryModel.getPath());
                } else {
                    DownloadTask task = new DownloadTask(FileViewerActivity.this,
                            galleryModel.getPath(), galleryModel.getMessageID(), fileUserName,
                            galleryModel.getReceiverid(), galleryModel.getSenderid(), false);

                    task.execute(Api.getImagePath() + galleryModel.getPath());
                }

            }
        }).start();
    }


    /**
     * Modal yes/cancel dialog that back and outside taps cannot dismiss; a theme value of 2 picks
     * the dark style. Yes deletes the file, then dismisses.
     */
    public void confirmationDalog(GalleryModel model) {
        String message = getString(R.string.Do_you_want_to_delete) + "?";
        int style = (Theme.PRESENT_THEME == 2) ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;

        AlertDialog.Builder dialog = new AlertDialog.Builder(FileViewerActivity.this, style);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                deleteTheFile(model);
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Prepares the player asynchronously from path as a local file, and the prepared listener
     * starts playback, sets isPlayerStarted and starts the progress loop. Any failure is only
     * printed and leaves isPlayerStarted false, so the next press tries again.
     */
    private void playTheMediaPlayer(String path) {
        try {

            final Uri myUri = Uri.fromFile(new File(path));

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            if (mHandler == null) {
                mHandler = new Handler();
            }
            // reset returns a player in any state to idle, which setDataSource requires, so a
            // player reused after completion can take the file again.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(FileViewerActivity.this, myUri);

            // The listeners set after this call still receive its result, because MediaPlayer
            // delivers callbacks through the calling thread's message loop after this method
            // returns.
            mediaPlayer.prepareAsync();


            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(FileViewerActivity.this, myUri);
            mmr.release();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                audioProgress.setProgress(0);
                audioProgress.setMax(100);
            }
            // Resets the state so the next press prepares again and plays from the start.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    isPlayerStarted = false;

                    audioProgress.setProgress(0);
                    audioProgress.setMax(100);
                    playAudio.setImageResource(R.drawable.ic_play_recording);

                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    isPlayerStarted = true;
                    mediaPlayer.start();
                    playAudio.setImageResource(R.drawable.ic_pause_left_blue);
                    updateProgressBar();
                }
            });

            // Listeners
            audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Seeks while the user drags. Changes made by the progress loop arrive with
                // fromUser false and are ignored.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (mediaPlayer != null && fromUser) {
                        mediaPlayer.seekTo(Helper.getInstance().progressToTimer(progress, mediaPlayer.getDuration()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Removing pending runs before updateProgressBar posts again keeps a single loop;
                // without it, each drag would start another.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mRunnable);
                    }
                    int totalDuration = mediaPlayer.getDuration();
                    int currentPosition = Helper.getInstance().progressToTimer(seekBar.getProgress(), totalDuration);

                    // forward or backward to certain seconds
                    mediaPlayer.seekTo(currentPosition);
                    // update timer progress again
                    updateProgressBar();
                }
            });
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Starts or restarts the progress loop with a first run 100 ms later, recreating mHandler if a
     * stop had nulled it. Callers remove earlier posts first, as the seek bar listener does, or
     * two loops run at once.
     */
    public void updateProgressBar() {

        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.postDelayed(mRunnable, 100);
    }

    /**
     * Deletes the message locally, then on the server through the socket or, when offline, by
     * queuing the request in preferences. It then sends the chat window handler message 77 and
     * closes the viewer.
     */
    private void deleteTheFile(GalleryModel galleryModel) {
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(FileViewerActivity.this);
        }
        conversationTable.deleteTheMessage(galleryModel.getMessageID(), galleryModel.getPath(), galleryModel.isDownloaded());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(galleryModel.getMessageID());

        // The request holds the deleted id, names the chat by entity_id and entity_type using the
        // same rule as getBundleData, and names the logged-in user.
        JSONObject deleteRequestObj = new JSONObject();
        try {
            deleteRequestObj.put("message_id", jsonArray);
            if (galleryModel.getEntity() == 2) {
                deleteRequestObj.put("entity_id", galleryModel.getReceiverid());
            } else {
                if (galleryModel.getSenderid().equals(AppSocket.loginUserID)) {
                    deleteRequestObj.put("entity_id", galleryModel.getReceiverid());
                } else {
                    deleteRequestObj.put("entity_id", galleryModel.getSenderid());
                }
            }

            deleteRequestObj.put("entity_type", galleryModel.getEntity());
            deleteRequestObj.put("user_id", AppSocket.loginUserID);

            if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                // The acknowledgement is ignored; the local row is already gone either way.
                AppSocket.mSocket.emit("delete_message", deleteRequestObj, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });
            } else {

                // offline: queue the delete request in the preferences
                try {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    JSONObject deleteJsonObj = new JSONObject();
                    JSONArray finalArry = new JSONArray();
                    JSONArray dataArr = new JSONArray();

                    try {
                        // The queue is a JSON array of objects, each holding a data array of
                        // requests, and the new request is appended to the data of the last
                        // object. For example, a stored [{"data":[A]}] becomes [{"data":[A,R]}],
                        // and an empty store becomes [{"data":[R]}].
                        if (sharedPreferences != null &&
                                sharedPreferences.getString("delete_message_ids", "") != null &&
                               !sharedPreferences.getString("delete_message_ids", "").trim().equals("null") &&
                                !sharedPreferences.getString("delete_message_ids", "").trim().isEmpty())
                        {
                            String msgJSON = sharedPreferences.getString("delete_message_ids", "");
                            if (msgJSON != null && !msgJSON.trim().isEmpty() && !msgJSON.trim().equals("null")) {
                                finalArry = new JSONArray(msgJSON);
                                if (finalArry.length() > 0) {

                                    for (int i = 0; i < finalArry.length(); i++) {
                                        // The loop leaves deleteJsonObj at the last element. That
                                        // object is the one held inside finalArry, so appending to
                                        // its data changes what is written back.
                                        deleteJsonObj = finalArry.optJSONObject(i);
                                    }
                                }
                            }

                            if (deleteJsonObj != null && deleteJsonObj.length() > 0) {
                                dataArr = deleteJsonObj.optJSONArray("data");

                            } else {
                                deleteJsonObj.put("data", new JSONArray());
                                finalArry.put(deleteJsonObj);
                            }

                        } else {
                            // With nothing stored, a fresh wrapper object is added and saved
                            // before the request is appended; the later write replaces this one.
                            deleteJsonObj.put("data", new JSONArray());
                            finalArry.put(deleteJsonObj);

                            String finalString = finalArry.toString();
                            editor.putString("delete_message_ids", finalString).apply();


                        }

                        // Shared end of both branches: adds the request and writes the whole array
                        // back.
                        dataArr.put(deleteRequestObj);
                        deleteJsonObj.put("data", dataArr);

                        String finalString = finalArry.toString();
                        editor.putString("delete_message_ids", finalString).apply();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sent whether or not the server delete went through, with the same entity_id and
        // entity_type as the request.
        try {
            if (HandlerHolder.newmessageUiHandler != null) {
                JSONObject chatWindowObj = new JSONObject();
                if (galleryModel.getEntity() == 2) {
                    chatWindowObj.put("entity_id", galleryModel.getReceiverid());
                } else {
                    if (galleryModel.getSenderid().equals(AppSocket.loginUserID)) {
                        chatWindowObj.put("entity_id", galleryModel.getReceiverid());
                    } else {
                        chatWindowObj.put("entity_id", galleryModel.getSenderid());
                    }
                }

                chatWindowObj.put("entity_type", galleryModel.getEntity());

                HandlerHolder.newmessageUiHandler.obtainMessage(77, chatWindowObj).sendToTarget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Leaves the viewer after deleting, which also stops any playing media.
        onBackPressed();
    }


    /**
     * Builds a bottom sheet from the shared file options layout but hides every row except the
     * share targets, so it works only as a share picker.
     */
    private void showOptions(GalleryModel galleryModel) {
        try {
            dialog = new BottomSheetDialog(this);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View contentView = layoutInflater.inflate(R.layout.fileoptions_layout, null);

            dialog.setContentView(contentView);
            View parent = (View) contentView.getParent();
            parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // The peek height is set to the content's height once the sheet is shown and measured,
            // so it opens fully instead of partly.
            final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    mBehavior.setPeekHeight(contentView.getHeight());
                }
            });


            // Looked up through the dialog after setContentView, since these views live in the
            // sheet's layout and not the activity's.
            RelativeLayout rlShareOptions = (RelativeLayout) dialog.findViewById(R.id.rlShareOptions);
            RelativeLayout rlView = (RelativeLayout) dialog.findViewById(R.id.rlView);
            RelativeLayout rlInfoView = (RelativeLayout) dialog.findViewById(R.id.rlInfoView);
            RelativeLayout rlDownloadView = (RelativeLayout) dialog.findViewById(R.id.rlDownloadView);
            RelativeLayout rlDeleteView = (RelativeLayout) dialog.findViewById(R.id.rlDeleteView);
            RelativeLayout rlShareToTMView = (RelativeLayout) dialog.findViewById(R.id.rlShareToTMView);
            RelativeLayout rlShareToMyDeckView = (RelativeLayout) dialog.findViewById(R.id.rlShareToMyDeckView);
            RelativeLayout rlShareToOtherView = (RelativeLayout) dialog.findViewById(R.id.rlShareToOtherView);
            ImageView ivCloseShare = (ImageView) dialog.findViewById(R.id.ivCloseShare);
            ImageView ivShareToTMView = (ImageView) dialog.findViewById(R.id.shareToTMView);
            ImageView ivShareToMyDeckView = (ImageView) dialog.findViewById(R.id.ShareToMyDeckView);
            ImageView ivShareToOtherView = (ImageView) dialog.findViewById(R.id.ShareToOtherView);
            // Hides the three share rows' icons while their rows stay tappable.
            ivShareToOtherView.setVisibility(View.INVISIBLE);
            ivShareToMyDeckView.setVisibility(View.INVISIBLE);
            ivShareToTMView.setVisibility(View.INVISIBLE);
            View viewDownload = (View) dialog.findViewById(R.id.viewDownload);
            View viewView = (View) dialog.findViewById(R.id.viewView);
            View viewInfo = (View) dialog.findViewById(R.id.viewInfo);
            View viewDelete = (View) dialog.findViewById(R.id.viewDelete);


            rlShareOptions.setVisibility(View.VISIBLE);
            rlView.setVisibility(View.GONE);
            rlInfoView.setVisibility(View.GONE);
            rlDownloadView.setVisibility(View.GONE);
            rlDeleteView.setVisibility(View.GONE);
            viewDownload.setVisibility(View.GONE);
            viewView.setVisibility(View.GONE);
            viewInfo.setVisibility(View.GONE);
            viewDelete.setVisibility(View.GONE);


            ivCloseShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Each share target wraps the single message id and path in one-element arrays, as the
            // navigation call takes lists, and passes its own act type: 0, 2 or 1.
            rlShareToTMView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    JSONArray msgIDArray = new JSONArray();
                    JSONArray pathArray = new JSONArray();
                    msgIDArray.put(galleryModel.getMessageID());
                    pathArray.put(galleryModel.getPath());
                    shareTheFile(galleryModel, 0, msgIDArray, pathArray);
                }
            });
            rlShareToOtherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // Sharing outside the app is allowed only when file sharing is enabled;
                    // otherwise a toast says it is disabled.
                    if (AppSocket.FILE_SHARING_IS_ENABLED) {
                        JSONArray msgIDArray = new JSONArray();
                        JSONArray pathArray = new JSONArray();
                        msgIDArray.put(galleryModel.getMessageID());
                        pathArray.put(galleryModel.getPath());
                        shareTheFile(galleryModel, 2, msgIDArray, pathArray);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.getInstance().showToast(FileViewerActivity.this, getString(R.string.External_sharing_is_disable));

                            }
                        });
                    }

                }
            });
            rlShareToMyDeckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    JSONArray msgIDArray = new JSONArray();
                    JSONArray pathArray = new JSONArray();
                    msgIDArray.put(galleryModel.getMessageID());
                    pathArray.put(galleryModel.getPath());
                    shareTheFile(galleryModel, 1, msgIDArray, pathArray);
                }
            });


            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Passes each share row's act type and lists to Navigation, with this activity as the context.
     */
    private void shareTheFile(GalleryModel galleryModel, int act_type,
                              JSONArray messageIdList, JSONArray filePathList) {
        Navigation.getInstance().shareTheFile(FileViewerActivity.this, galleryModel, act_type, messageIdList, filePathList);
    }


}
