/*
 * Shows the documents exchanged in one conversation as a vertical list, or an empty-state image
 * when there are none. The caller's arguments name the conversation: an id under "user_id" and a
 * flag under "is_group"; both must be present before the view is created. The view and its Holder
 * are built on the first onCreateView and kept. setData reloads documents from ConversationTable
 * and builds a new ImageVideoAdapter in document mode on every call, and taps reach the Handler
 * passed to newInstance.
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

public class DocumentViewFragment extends Fragment {

    /**
     * Each instance keeps the handler it was made with, so it does not outlive its host.
     */
    public static DocumentViewFragment newInstance(Handler handler) {
        DocumentViewFragment fragment = new DocumentViewFragment();
        fragment.activityHandler=handler;
        return fragment;
    }

    private Handler activityHandler;
    View rootView;
    Holder holder;
    boolean is_group=false;
    String user_id;
    ConversationTable conversationTable;
    List<GalleryModel> galleryModels;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view only once per fragment instance; later calls reuse it and recover the
        // Holder from its tag.
        if (rootView == null) {
            holder = new Holder();
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            rootView = inflater.inflate(R.layout.fragment_docs, container, false);
            sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            // getArguments() must be non-null; user_id is also needed for one-to-one chats because
            // setData calls equals on it.
            user_id = getArguments().getString("user_id");
            is_group = getArguments().getBoolean("is_group");
            holder.noData=(ImageView)rootView.findViewById(R.id.noData);
            holder.documentsList= (RecyclerView)rootView.findViewById(R.id.documentsList);
            holder.layoutManager=new LinearLayoutManager(getContext());
            holder.documentsList.setLayoutManager(holder.layoutManager);
            rootView.setTag(holder);
        } else {
            holder = (Holder) rootView.getTag();
        }
        // Runs on every onCreateView, so coming back to the fragment reloads documents from the
        // table.
        setData();
        return rootView;
    }
    public static class Holder {
        LinearLayoutManager layoutManager;
        RecyclerView documentsList;
        ImageVideoAdapter mediaAdapter;
        ImageView noData;
    }

    private void setData() {
        // Stays false for groups; the burnout check is made only for one-to-one chats.
        boolean isBurnOut = false;
        // conversation type: 1 for a user chat, 2 for a group chat
        if (!is_group) {
            isBurnOut = Helper.getInstance().getTheBurnoutUserAvailable(user_id, 1);
        }
        // When the id is the logged-in user's own, documents come from getUserDocs instead of a
        // per-conversation query.
        if (!is_group && user_id.equals(AppSocket.loginUserID)) {
            galleryModels = conversationTable.getUserDocs(isBurnOut,AppSocket.loginUserID);
        } else if (!is_group) {

            galleryModels = conversationTable.getDocs(user_id,1,isBurnOut,AppSocket.loginUserID);
        } else if(is_group) {
            galleryModels = conversationTable.getDocs(user_id,2,isBurnOut,AppSocket.loginUserID);
        }
        // A null result and an empty result both show the empty-state image.
        if (galleryModels != null && galleryModels.size() > 0) {
            holder.mediaAdapter = new ImageVideoAdapter(getActivity(), ImageVideoAdapter.GALLERY_TYPE_DOCS, galleryModels,activityHandler);
            holder.documentsList.setAdapter(holder.mediaAdapter);
            holder.noData.setVisibility(View.GONE);
            holder.documentsList.setVisibility(View.VISIBLE);
        } else {
            holder.documentsList.setVisibility(View.GONE);
            // API 24 and above get ic_empty_icon; older versions use the other image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.noData.setImageResource(R.drawable.ic_empty_icon);
            } else {
                holder.noData.setImageResource(R.drawable.empty_icon__1_);
            }
            holder.noData.setVisibility(View.VISIBLE);
        }
    }
}
