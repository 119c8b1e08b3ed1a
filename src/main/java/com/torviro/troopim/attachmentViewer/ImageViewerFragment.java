/*
 * Shows the media of a receiver in a full-screen bottom-sheet dialog as a swipeable pager, with an
 * action bar for going back and sharing. setupDialog obtains the ConversationTable and calls
 * initViews, which reads the "imagePath", "receiver_id" and "entity_type" arguments, registers the
 * page listener and calls loadImage. loadImage fetches the media list, builds an ImagePagerAdapter
 * over it and moves the pager to the item whose path matches imagePath. The adapter inflates one
 * page per item and shows it through the ZoomImageView, through Glide in the GIF view, or behind a
 * play button that starts a VideoView. Page selection updates share_position, which the share
 * button uses to pick the file from the same list.
 */
package com.torviro.troopim.attachmentViewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.CustomView.ZoomImageView;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.RotationGestureDetector;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import java.util.List;

public class ImageViewerFragment extends BottomSheetDialogFragment implements View.OnClickListener, RotationGestureDetector.OnRotationGestureListener, View.OnTouchListener {

    View contentView;
    ImageButton actionBack, actionShare;
    RelativeLayout actionBar;
    ImageView image;
    boolean actionBarToggle;
    String imagePath;
    /**
     * Obtained once in setupDialog before initViews runs, because loadImage reads the media list
     * from it.
     */
    ConversationTable conversationTable;
    ImagePagerAdapter adapter;
    String receiver_id;
    String entity_id;
    /**
     * String form of the pager index that matched imagePath; it stays "0" when nothing matches.
     */
    String item_position = "0";
    /**
     * Index of the currently selected page, set by onPageSelected and used to choose the file to
     * share.
     */
    int share_position = 0;
    VideoView videoView;
    int entityType;
    String entityId;
    UsersTable usersTable;
    ViewPager image_viewpager;
    ScaleGestureDetector scaleGestureDetector;
    /**
     * The same list object is handed to ImagePagerAdapter, so the share lookup and the pages index
     * the same entries.
     */
    List<GalleryModel> galleryModels;

    private Matrix matrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private int mode = NONE;
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float rotationAngle = 0f;
    private float newRot = 0f;
    private float[] lastEvent = null;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);


        contentView = View.inflate(getContext(), R.layout.dialog_image_viewer, null);
        dialog.setContentView(contentView);

        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getActivity());
        }
        mRotationDetector = new RotationGestureDetector(this);
        initViews();
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        // A full-height container plus a peek height equal to the display height makes the
        // collapsed sheet cover the whole screen as soon as it opens.
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;

        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            DisplayMetrics varDisplayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(varDisplayMetrics);
            int height = varDisplayMetrics.heightPixels;
            ((BottomSheetBehavior) behavior).setPeekHeight(height);
            ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private static final int NONE = 0, DRAG = 1, ZOOM = 2;

    @SuppressLint("ClickableViewAccessibility")
    public void initViews() {
        try {
            Bundle bundle = getArguments();
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(getActivity());
            }
            imagePath = bundle.getString("imagePath");
            receiver_id = bundle.getString("receiver_id");
            // Holds the "entity_type" int argument as a string, which is "0" when the key is
            // absent because Bundle.getInt defaults to 0; loadImage parses it back to an int.
            entity_id =  String.valueOf(bundle.getInt("entity_type"));
            actionBack = contentView.findViewById(R.id.actionBack);
            actionBar = contentView.findViewById(R.id.actionBar);
            actionShare = contentView.findViewById(R.id.actionShare);
            image = contentView.findViewById(R.id.image);
            image_viewpager = contentView.findViewById(R.id.image_flippers);

            // The listener is registered before loadImage attaches the adapter, so selections made
            // while positioning the pager reach it.
            image_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Because getItemPosition returns POSITION_NONE, this notify makes the pager
                    // destroy and rebuild every loaded page, so page state such as a playing video
                    // is reset on each selection.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    share_position = i;
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

            actionBack.setOnClickListener(this);
            actionShare.setOnClickListener(this);
            // Tapping the image view shows or hides the action bar.
            image.setOnClickListener(this);

            // On the first call toggleActionBar shows the bar, since actionBarToggle starts false.
            // Any exception here, such as absent arguments, is printed, and the remaining steps
            // are skipped.
            loadImage();
            toggleActionBar();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hiding lifts the bar by its own height so it sits fully above its top edge, and showing
     * returns it to offset 0; the flag records the new state.
     */
    public void toggleActionBar() {
        if (actionBarToggle) {
            //Close the actionBar
            actionBar.animate().translationY(0 - actionBar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
            actionBarToggle = false;
        } else {
            actionBar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
            actionBarToggle = true;
        }
    }


    public void loadImage() {
        try {

            List<GalleryModel> imageURIs;

            // Only entity type 1 asks the helper whether a burnout user is available for the
            // receiver; for any other type false is passed on to getMedia.
            boolean burnoutUserAvailable = false;

            if (Integer.parseInt(entity_id) == 1) {
                burnoutUserAvailable = Helper.getInstance().getTheBurnoutUserAvailable(receiver_id, 1);
            }

            // The receiver, the entity type, the burnout flag and the logged-in user's id select
            // the list that the pager shows.
            imageURIs = conversationTable.getMedia(receiver_id, Integer.parseInt(entity_id), false, burnoutUserAvailable, AppSocket.loginUserID);
            galleryModels = imageURIs;

            // With a null or empty list no adapter is attached, so the pager stays empty and
            // sharing finds no list.
            if (imageURIs != null && imageURIs.size() > 0) {
                adapter = new ImagePagerAdapter(galleryModels);
                int selectedPosition = 0;
                // The adapter is attached on each non-matching pass, so a later match has an
                // adapter to move to. For example, a match at index 3 attaches it on passes 0 to
                // 2, calls setCurrentItem(3) and breaks, and selectedPosition 3 skips the attach
                // below.
                for (int i = 0; i < galleryModels.size(); i++) {
                    // The comparison trims both paths and ignores case, so " /A.JPG" matches
                    // "/a.jpg"; a null path on either side throws and ends loadImage through the
                    // catch.
                    if (galleryModels.get(i).getPath().trim().toLowerCase().equals(imagePath.trim().toLowerCase())) {
                        item_position = String.valueOf(i);
                        image_viewpager.setCurrentItem(i);
                        selectedPosition = i;
                        break;
                    }
                    image_viewpager.setAdapter(adapter);
                }
                // A match at index 0, or no match at all, leaves selectedPosition at 0, so the
                // adapter is attached here and the pager starts on the first item.
                if (selectedPosition == 0) {
                    image_viewpager.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                dismiss();
                break;
            case R.id.actionShare:
                if (AppSocket.FILE_SHARING_IS_ENABLED) {
                    // A position of -1 means no page to share, and the dialog is left open.
                    if (share_position == -1) {
                        return;
                    }
                    // Shares the file of the selected page and dismisses the dialog only when
                    // there is a list to index.
                    if (galleryModels != null && galleryModels.size() > 0) {
                        String filePath = galleryModels.get(share_position).getPath();
                        Helper.getInstance().shareFileToOtherApps(getContext(), filePath, true, 1);
                        dismiss();
                    }
                } else {
                    // The activity and message are captured before dismissing, because the posted
                    // runnable runs later and requireActivity and getString need the fragment to
                    // still be attached.
                    final FragmentActivity activity = requireActivity();
                    final String message = getString(R.string.External_sharing_is_disable);
                    dismiss();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.getInstance().showToast(activity, message);
                        }
                    });
                }
                break;
            case R.id.image:
                toggleActionBar();
                break;
        }
    }

    /**
     * Builds one page view per GalleryModel and uses that view itself as the pager's key object.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        List<GalleryModel> galleryModels;

        public ImagePagerAdapter(List<GalleryModel> galleryModels) {
            this.galleryModels = galleryModels;
        }

        @Override
        public int getCount() {
            return galleryModels.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the page view as its key, so identity is the match test.
            return v == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every item as gone makes notifyDataSetChanged rebuild all the loaded pages
            // rather than keep them.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each call inflates new views and attaches new listeners, so a rebuilt page starts
            // from its initial state.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_image_viewer, null);
            ZoomImageView imageView = view.findViewById(R.id.imageViewer);
            ImageView gif_attachment = view.findViewById(R.id.gif_attachment);
            ImageView video_button = view.findViewById(R.id.video_button);
            VideoView videoView = view.findViewById(R.id.video);
            String imagePaths = galleryModels.get(position).getPath();
            int file_type = galleryModels.get(position).getType();

            // A type-2 item hides the ZoomImageView and shows a play button; tapping it swaps in
            // the VideoView for that path.
            if (file_type == 2) {
                imageView.setVisibility(View.GONE);
                video_button.setVisibility(View.VISIBLE);
                video_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getId() == R.id.video_button) {
                            imageView.setVisibility(View.GONE);
                            video_button.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.setVideoURI(Uri.parse(imagePaths));
                            // Placing the video surface on top of the window keeps it visible over
                            // the other page views while it plays.
                            videoView.setZOrderOnTop(true);
                            MediaController mediaController = new MediaController(getActivity());
                            videoView.setMediaController(mediaController);
                            mediaController.setAnchorView(videoView);
                            videoView.start();
                            // When playback ends, the video view is hidden and the GIF view and
                            // play button return, so the item can be played again.
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    videoView.setVisibility(View.GONE);
                                    gif_attachment.setVisibility(View.VISIBLE);
                                    video_button.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
            // The GIF check comes before the type checks, so a GIF path always goes through Glide
            // into the GIF view. A non-GIF type 1 uses the ZoomImageView, and any other type,
            // including 2, is loaded by Glide into the GIF view.
            if (FileFormatHelper.getInstance().isGif(imagePaths)) {
                imageView.setVisibility(View.GONE);
                gif_attachment.setVisibility(View.VISIBLE);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(gif_attachment);
                Glide.with(getActivity()).load(imagePaths).into(imageViewTarget);
            } else if (file_type == 1) {
                imageView.setVisibility(View.VISIBLE);
                gif_attachment.setVisibility(View.GONE);
                imageView.setImageURI(Uri.parse(imagePaths));
            } else {
                imageView.setVisibility(View.GONE);
                gif_attachment.setVisibility(View.VISIBLE);
                Glide.with(getActivity()).load(imagePaths).listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        if (file_type == 2) {
                            imageView.setImageResource(R.drawable.ic_attachment_video_white);
                        } else {
                            imageView.setImageResource(R.drawable.ic_chat_camera);
                        }
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded resource into the GIF view
                        // with its cross-fade.
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        return false;
                    }
                }).error(ContextCompat.getDrawable(getActivity(), R.drawable.ic_attachment_img_white)).crossFade().into(gif_attachment);
            }
            // The page is added to the container and returned as the key that isViewFromObject and
            // destroyItem receive.
            container.addView(view);
            return view;
        }
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {

    }

    private static final float TOUCH_TOLERANCE = 4;
    private float mX, mY;
    private Bitmap bmap;
    private RotationGestureDetector mRotationDetector;

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        return false;
    }
}
