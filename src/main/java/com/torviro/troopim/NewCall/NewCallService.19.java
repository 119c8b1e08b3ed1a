package com.torviro.troopim.NewCall;
import android.app.Service;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Service that lays out call participants' video tiles, with a shared EGL context and per-user
 * stream lookups. It also receives peer connection, touch and click callbacks.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    /**
     * These static flags switch the tile layout between portrait, landscape and shared-content
     * modes for every bind.
     */
    public static boolean LANDSCAPE = false;
    public static boolean isJointlycodeVisible;
    public static boolean isScreenShareVisible;

    WindowManager.LayoutParams layoutParams = null;
    /**
     * Maps a user id to the renderer that user's video track was attached to.
     */
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<String, SurfaceViewRenderer>();
    JSONObject streamingObject = new JSONObject();
    Context context;
    TextView tvConnectingText;
    int device_width;
    int viewHeight = 0;

    public EglBase rootEglBase;

    JSONObject initObject = new JSONObject();
    List<Contact> usersList = new ArrayList<>();

    /**
     * Sizes each participant tile from the screen width, viewHeight, orientation and participant
     * count, then shows that user's video, or their picture or initials.
     */
    private class MyStreamAdapter extends RecyclerView.Adapter<MyViewHolder> {

        /**
         * When false, heights come from the inflated layout and only widths are recomputed.
         */
        boolean setHeight = true;
        int height = 0;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemview, parent, false);
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            // Default tile width is half the screen minus the side margins, e.g. device_width 1080
            // with 8 px margins each side gives 540 - 16 = 524.
            layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
            if (setHeight) {
                layoutParams.height = height;
            }
            itemView.setLayoutParams(layoutParams);


            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.video_background_color));
            return new MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            int callStatus = usersList.get(position).getCallStatus();
            if (callStatus == 1) {
                // a recycled holder may have been hidden by an earlier bind
                holder.itemView.setVisibility(View.VISIBLE);
                if (!LANDSCAPE) {
                    if (isScreenShareVisible || isJointlycodeVisible) {
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                        layoutParams.width = device_width / 2;
                        // -1 is MATCH_PARENT, so the tile fills the available height beside the
                        // shared content.
                        layoutParams.height = -1;
                    } else {
                        // With exactly three users in portrait, the first tile spans the full
                        // width and the other two share the next row. Every tile gets half of
                        // viewHeight, e.g. 1800 gives 900.
                        if (usersList.size() == 3) {
                            if (position == 0) {

                                ViewGroup.MarginLayoutParams layoutParams =
                                        (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                                layoutParams.width = device_width - layoutParams.leftMargin - layoutParams.rightMargin;
                                if (setHeight) {
                                    layoutParams.height = viewHeight / 2;

                                }
                                holder.itemView.setLayoutParams(layoutParams);

                            } else {
                                ViewGroup.MarginLayoutParams layoutParams =
                                        (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                                layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
                                if (setHeight) {
                                    layoutParams.height = viewHeight / 2;
                                }
                                holder.itemView.setLayoutParams(layoutParams);
                            }
                        } else if (usersList.size() == 4) {
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 2;
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        } else {
                            // Any other count (fewer than 3 or more than 4) uses a two-column grid
                            // with three rows per viewHeight, e.g. 1800 gives 600.
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 3;
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        }
                    }

                } else {
                    if (isScreenShareVisible || isJointlycodeVisible) {
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                        // Width -1 is MATCH_PARENT, so each tile takes the full width at half of
                        // viewHeight while shared content is visible.
                        layoutParams.width = -1;
                        layoutParams.height = viewHeight / 2;
                        holder.itemView.setLayoutParams(layoutParams);

                    } else {
                        if (usersList.size() <= 3) {
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = (device_width / 3) - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                // Each half is divided separately, e.g. viewHeight 900 gives 450 +
                                // 300 = 750, so one row of up to three tiles fills most of the
                                // height.
                                layoutParams.height = ((viewHeight / 2) + (viewHeight / 3));
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        } else if (usersList.size() == 4) {
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = (device_width / 2) - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 2;

                            }
                            holder.itemView.setLayoutParams(layoutParams);

                        } else {
                            // Five or more users in landscape use three columns at half height
                            // each.
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = (device_width / 3) - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 2;
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        }

                    }
                }


                // Video is shown only when the user has video added and it is not muted. Otherwise
                // the avatar or initials placeholder replaces the surface.
                if (usersList.get(position).getVideoAdded() && (usersList.get(position).isVideoisMuted() == false)) {
                    if (streamingObject.optJSONObject(usersList.get(position).getUserId()) != null && streamingObject.has(usersList.get(position).getUserId())) {
                        if (streamingObject.optJSONObject(usersList.get(position).getUserId()) != null
                                && streamingObject.optJSONObject(usersList.get(position).getUserId()).has("1")) {
                            // streamingObject maps a user id to a JSONObject whose key "1" holds
                            // that user's MediaStream object itself, so opt returns the stream and
                            // the cast recovers it.
                            MediaStream mediaStream1 = (MediaStream) streamingObject.optJSONObject(usersList.get(position).getUserId()).opt("1");
                            // Only the first video track is rendered. A stream with no video
                            // tracks leaves the surface uninitialised but still visible.
                            if (mediaStream1.videoTracks.size() > 0) {

                                if (initObject == null) {
                                    initObject = new JSONObject();
                                }
                                // One EglBase is created lazily and shared by every tile's
                                // renderer, so all tiles use the same EGL context.
                                if (rootEglBase == null) {
                                    rootEglBase = EglBase.create();
                                }
                                // Each user's renderer is initialised and given the video sink
                                // only once, keyed by user id in initObject. A later bind for a
                                // user already recorded skips init, scaling and sink, and only the
                                // visibility below runs.
                                if ((rootEglBase != null) && (rootEglBase.getEglBaseContext() != null) && (!initObject.has(usersList.get(position).getUserId()))) {

                                    holder.surfaceView.init(rootEglBase.getEglBaseContext(), null);
                                    holder.surfaceView.setEnableHardwareScaler(true);
                                    // The scaling type is set only when the tile is initialised,
                                    // so rotating the screen later does not change it for tiles
                                    // already set up.
                                    if (LANDSCAPE) {
                                        holder.surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                    } else {
                                        holder.surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                                    }
                                    try {
                                        initObject.put(usersList.get(position).getUserId(), position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mediaStream1.videoTracks.get(0).addSink(holder.surfaceView);
                                    if (adapterVideoRender == null) {
                                        adapterVideoRender = new HashMap<>();
                                    }
                                    adapterVideoRender.put(usersList.get(position).getUserId(), holder.surfaceView);
                                }
                            }
                        }
                    }
                    holder.rlImageLoader.setVisibility(View.GONE);
                    holder.surfaceView.setVisibility(View.VISIBLE);

                } else {
                    holder.rlImageLoader.setVisibility(View.VISIBLE);
                    holder.surfaceView.setVisibility(View.GONE);
                    // A blank picture or the literal text "null" counts as no picture, and the
                    // initials are shown instead.
                    if (usersList.get(position).getUserPic() != null
                            && !usersList.get(position).getUserPic()
                            .trim().isEmpty()
                            && !usersList.get(position).getUserPic()
                            .equals("null")) {
                        holder.particpantProfilePic.setVisibility(View.VISIBLE);
                        holder.participantShortName.setVisibility(View.GONE);
                        String imagepath = Helper.getInstance()
                                .getAttachmentPath(context, usersList.get(position).getUserPic());
                        Glide.with(context).load(imagepath).error(ContextCompat.getDrawable(context, R.drawable.ic_user))
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_user))
                                .transform(new GlideRoundImageTransform(context))
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.particpantProfilePic);
                    } else {
                        holder.particpantProfilePic.setVisibility(View.GONE);
                        holder.participantShortName.setVisibility(View.VISIBLE);
                        holder.participantShortName.setVisibility(View.VISIBLE);
                        holder.participantShortName.setText(Helper.getInstance()
                                .getTheFirstCharFromEachWord(
                                        usersList.get(position).getName()
                                ));
                    }
                }
                // The logged-in user is labelled with the local string, gets no connecting text
                // and never shows a pin.
                if (usersList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                    holder.participantName
                            .setText(getString(R.string.Myself));
                } else {
                    holder.participantName.setText(usersList.get(position).getName());
                }
                if (usersList.get(position).getIsHost()) {
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                    holder.participantName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, img, null);
                } else {
                    holder.participantName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }

                // For stream type 1, the connecting text is hidden only once the status reads
                // connected or completed, regardless of case and surrounding spaces. A null status
                // keeps it showing.
                if (usersList.get(position).getStreamType() == 1
                        && usersList.get(position).getCallConnectionStatus() != null
                        && (usersList.get(position).getCallConnectionStatus().trim().toLowerCase().equals("connected")
                        || usersList.get(position).getCallConnectionStatus().toLowerCase().trim().equals("completed"))) {
                    holder.tvConnectingText.setVisibility(View.GONE);
                } else if (usersList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                    holder.tvConnectingText.setVisibility(View.GONE);
                } else if (usersList.get(position).getStreamType() == 1) {
                    holder.tvConnectingText.setText(getString(R.string.Connecting));
                    holder.tvConnectingText.setVisibility(View.VISIBLE);
                } else {
                    holder.tvConnectingText.setVisibility(View.GONE);
                }

                if (usersList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                    holder.ivUserPin.setVisibility(View.GONE);
                } else {

                    holder.ivUserPin.setVisibility(usersList.get(position).isPin() ? View.VISIBLE : View.GONE);
                }
            }else {
                // Tiles whose call status is not 1 stay in the count but are hidden.
                holder.itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return usersList.size();
        }

        public void setHeight(int height) {
            this.height = height;
        }


        public void setheights(boolean setHeight) {
            this.setHeight = setHeight;
        }
    }


    public class AppWebViewClients extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same WebView. Returning true tells the WebView
            // the app handled the URL.
            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
        }
    }

    class Sortbyroll implements Comparator<Contact> {
        // Orders contacts by their host value, ascending
        public int compare(Contact a, Contact b) {
            return a.getHost() - b.getHost();
        }
    }
}
