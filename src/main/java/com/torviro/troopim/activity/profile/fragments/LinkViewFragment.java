/*
 * Shows the web links shared with one user or one group, read from the local conversation table
 * and drawn through ImageVideoAdapter in links mode. onCreateView inflates the layout once, reads
 * user_id and is_group from the arguments, and keeps the view references in a Holder set as the
 * root view's tag. setData then picks the query and either binds a fresh adapter or shows an
 * empty-state image. The handler given to newInstance is passed on to the adapter.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.activity.profile.adapter.ImageVideoAdapter;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.util.List;

public class LinkViewFragment extends Fragment {

    View rootView;
    ConversationTable conversationTable;
    List<GalleryModel> galleryModels;
    private Handler activityHandler;
    SharedPreferences sharedPreferences;
    Holder holder;
    String user_id;
    boolean is_group = false;

    /**
     * Keeps the view lookups and the adapter for the root view. It is stored as the view's tag, so
     * a reused rootView gets them back without new findViewById calls.
     */
    public static class Holder {
        RecyclerView webLinksList;
        LinearLayoutManager layoutManager;
        ImageView noData;
        ImageVideoAdapter mediaAdapter;
    }

    /**
     * Each instance keeps the handler it was made with, so it does not outlive its host. No
     * arguments are set here, but onCreateView reads "user_id" and "is_group" from getArguments(),
     * so the caller must attach those before the fragment is shown.
     */
    public static LinkViewFragment newInstance (Handler activityHanlder){
        LinkViewFragment fragment = new LinkViewFragment();
        fragment.activityHandler = activityHanlder;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // rootView is kept across onCreateView calls on the same instance, so inflating, reading
        // the arguments and setting up the layout manager happen only once; later calls only read
        // the Holder back from the tag. setData runs on every call, so the links are queried again
        // each time the view is created.
        if(rootView == null){
            holder = new Holder();
            if(conversationTable == null){
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            rootView = inflater.inflate(R.layout.fragment_links,viewGroup, false);

            sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

            user_id = getArguments().getString("user_id");
            is_group = getArguments().getBoolean("is_group");

            holder.noData = rootView.findViewById(R.id.noData);
            holder.webLinksList = rootView.findViewById(R.id.webLinksList);
            holder.layoutManager = new LinearLayoutManager(getContext());
            holder.webLinksList.setLayoutManager(holder.layoutManager);

            rootView.setTag(holder);
        }else {
            holder = (Holder) rootView.getTag();
        }
        setData();
        return rootView;
    }

    //loads the shared links and binds them to the adapter, or shows the empty state
    private void setData() {
        // assigned_id stays false for groups. For a single user it comes from Helper's burnout
        // check with flag 1, and it is passed to whichever query runs.
        boolean assigned_id = false;
        if(!is_group){
            assigned_id = Helper.getInstance().getTheBurnoutUserAvailable(user_id, 1);
        }
        // There are three cases: the logged-in user's own profile uses getUserLinks, another user
        // uses getLinks with 1, and a group uses getLinks with 2.
        if(!is_group && user_id.equals(AppSocket.loginUserID)) {
            galleryModels = conversationTable.getUserLinks(assigned_id, AppSocket.loginUserID);
        }else if(!is_group){
            galleryModels = conversationTable.getLinks(user_id, 1, assigned_id, AppSocket.loginUserID);
        }else if(is_group){
            galleryModels = conversationTable.getLinks(user_id, 2, assigned_id, AppSocket.loginUserID);
        }
        // A null result and an empty result both lead to the empty state. A new adapter is built
        // on each call rather than the old one being updated.
        if(galleryModels != null && galleryModels.size() > 0){
            holder.mediaAdapter = new ImageVideoAdapter(getActivity(), ImageVideoAdapter.GALLERY_TYPE_LINKS, galleryModels, activityHandler);
            holder.webLinksList.setAdapter(holder.mediaAdapter);
            holder.noData.setVisibility(View.GONE);
            holder.webLinksList.setVisibility(View.VISIBLE);
        }else {
            holder.webLinksList.setVisibility(View.GONE);
            // Picks the empty-state drawable by API level: ic_empty_icon on Android N and above,
            // and the other drawable below it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.noData.setImageResource(R.drawable.ic_empty_icon);
            }else {
                holder.noData.setImageResource(R.drawable.empty_icon__1_);
            }
            holder.noData.setVisibility(View.VISIBLE);
        }
    }
}
