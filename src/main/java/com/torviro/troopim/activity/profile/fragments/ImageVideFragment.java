/*
 * Shows the images, videos and other media of one conversation in a five-column staggered grid, or
 * an empty-state image when there are none. Like the documents fragment, it reads "user_id" and
 * "is_group" from its arguments, picks a ConversationTable media query from them and hands the
 * result to ImageVideoAdapter in media mode. Taps on tiles reach the Handler given to newInstance.
 * Unlike that fragment, every onCreateView inflates a fresh view, adds a fresh spacing decoration
 * and reloads the data.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.activity.profile.adapter.ImageVideoAdapter;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.util.List;

public class ImageVideFragment extends Fragment {

    /**
     * Each instance keeps the handler it was made with, so it does not outlive its host.
     */
    public static ImageVideFragment newInstance(Handler handlers) {
        ImageVideFragment fragment = new ImageVideFragment();
        fragment.activityHandler=handlers;
        return fragment;
    }

    private Handler activityHandler;
    View viewHolder,rootView;
    Holder holder;
    boolean is_group=false;
    String user_id;
    ConversationTable conversationTable;
    List<GalleryModel> galleryModels;
    SharedPreferences sharedPreferences;
    RecyclerView mediaList;
    StaggeredGridLayoutManager staggeredGridLayoutManager;
    ImageVideoAdapter mediaAdapter;
    ImageView noData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated anew on each call, so each RecyclerView gets exactly one spacing decoration.
        View rootView = inflater.inflate(R.layout.fragment_media, container, false);
        sharedPreferences=getActivity().getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);
        user_id=getArguments().getString("user_id");
        is_group=getArguments().getBoolean("is_group");
        if(conversationTable==null){
            conversationTable=ConversationTable.getInstance(getActivity());
        }
        noData=(ImageView)rootView.findViewById(R.id.noData);
        // Five vertical columns; the adapter sizes each tile to a fifth of the device width to
        // match.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL);
        mediaList=(RecyclerView)rootView.findViewById(R.id.mediaList);
        mediaList.setLayoutManager(staggeredGridLayoutManager);
        // Every side of every tile gets the same offset from R.dimen.defultSpacing, so
        // neighbouring tiles sit two offsets apart.
        ItemOffsetDecoration  itemDecoration =
                new ItemOffsetDecoration(getActivity(), R.dimen.defultSpacing);
        mediaList.addItemDecoration(itemDecoration);
        setData();
        return rootView;
    }

    private void setData() {
        // Stays false for groups; the burnout check is made only for one-to-one chats.
        boolean isBurnOut=false;
        // conversation type: 1 for a user chat, 2 for a group chat
         if(!is_group){
             isBurnOut = Helper.getInstance().getTheBurnoutUserAvailable(user_id, 1);
        }
         // When the id is the logged-in user's own, media comes from getUserMedia instead of a
         // per-conversation query.
         if(!is_group && user_id.equals(AppSocket.loginUserID)){
            galleryModels = conversationTable.getUserMedia(isBurnOut,AppSocket.loginUserID);
        } else if(!is_group){

            galleryModels = conversationTable.getMedia(user_id, 1,false,
                    isBurnOut,AppSocket.loginUserID);
        }else if(is_group){
             galleryModels = conversationTable.getMedia(user_id,2,false,
                     isBurnOut,AppSocket.loginUserID);
         }
        // A null result and an empty result both show the empty-state image.
        if (galleryModels != null && galleryModels.size() > 0) {
            mediaAdapter = new ImageVideoAdapter(getActivity(), ImageVideoAdapter.GALLERY_TYPE_MEDIA, galleryModels,activityHandler);
            mediaList.setAdapter(mediaAdapter);
            noData.setVisibility(View.GONE);
            mediaList.setVisibility(View.VISIBLE);

        }else {
            mediaList.setVisibility(View.GONE);

            // API 24 and above get ic_empty_icon; older versions use the other image.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N){
                noData.setImageResource(R.drawable.ic_empty_icon);
            }else{
                noData.setImageResource(R.drawable.empty_icon__1_);
            }
            noData.setVisibility(View.VISIBLE);
        }
    }
    public static class Holder{
        TextView noData;
        StaggeredGridLayoutManager staggeredGridLayoutManager;
        RecyclerView mediaList;
        ImageVideoAdapter mediaAdapter;

    }
    /**
     * Applies one uniform offset to all four sides of each item; with an offset of 6 px, two
     * adjacent tiles end up 12 px apart.
     */
    public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(Context context, int itemOffsetId) {
            // getDimensionPixelSize converts the dimension to whole pixels, rounding it and
            // keeping any non-zero size at least 1 px.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The super call resets outRect to zero; set then overwrites all four sides.
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }
}
