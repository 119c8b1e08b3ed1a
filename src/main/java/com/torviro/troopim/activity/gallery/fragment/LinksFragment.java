/*
 * Lists the web links of a chat, or of the logged-in user, in a vertical RecyclerView, and falls
 * back to a placeholder image when the query returns nothing. The factory keeps the caller's
 * handler in a static field that every adapter built by setData receives. The first onCreateView
 * inflates the layout and registers uiHandler as HandlerHolder.linksfragmentHandler, and every
 * onCreateView reloads rows through setData. A message with code 77 or 78 carries a JSONArray of
 * message IDs whose rows checkAndUpdateTheData removes from galleryModels, then it redraws or
 * switches to the placeholder.
 */
package com.torviro.troopim.activity.gallery.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.GalleryActivity;
import com.torviro.troopim.activity.gallery.adapter.MediaAdapter;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.util.List;

import org.json.JSONArray;

public class LinksFragment extends Fragment {

    Holder holder;
    View rootView;
    ConversationTable conversationTable;
    SharedPreferences sharedPreferences;
    /**
     * Shared by all LinksFragment instances, so a later newInstance call replaces the handler for
     * every instance.
     */
    private static Handler activityHandler;
    List<GalleryModel> galleryModels;
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is cast to JSONArray before the guarded method runs, so a payload of another
            // type throws from handleMessage itself.
            switch (msg.what) {
                case 77: {
                    JSONArray deletedMessages = (JSONArray) msg.obj;
                    checkAndUpdateTheData(deletedMessages);
                }
                break;
                case 78: {
                    JSONArray deletedMessages = (JSONArray) msg.obj;
                    checkAndUpdateTheData(deletedMessages);
                }
                break;
            }
        }
    };

    public LinksFragment() {
        // Required empty public constructor
    }


    public static LinksFragment newInstance(Handler activityHandler) {
        LinksFragment fragment = new LinksFragment();
        LinksFragment.activityHandler = activityHandler;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached, so the layout, Holder and handler registration are set up only once
        // per fragment instance.
        if (rootView == null) {
            holder = new Holder();
            HandlerHolder.linksfragmentHandler = uiHandler;
            sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            rootView = inflater.inflate(R.layout.fragment_links, container, false);
            holder.noData = (ImageView) rootView.findViewById(R.id.noData);
            holder.webLinksList = (RecyclerView) rootView.findViewById(R.id.webLinksList);
            holder.layoutManager = new LinearLayoutManager(getContext());
            holder.webLinksList.setLayoutManager(holder.layoutManager);
            rootView.setTag(holder);
        } else {
            // Later calls recover the view references from the tag set on the first call.
            holder = (Holder) rootView.getTag();
        }
        // Reloads the links on every onCreateView, not only the first.
        setData();
        return rootView;
    }

    private void checkAndUpdateTheData(JSONArray deletedMessages) {
        try {
            if (deletedMessages != null) {
                if (deletedMessages.length() > 0) {
                    if (galleryModels != null && galleryModels.size() > 0) {
                        for (int i = 0; i < deletedMessages.length(); i++) {
                            for (int index = 0; index < galleryModels.size(); index++) {
                                // The ID from the array must equal the row's message ID for a
                                // match. With rows [x, y] and IDs [y, x], y is removed and the
                                // adapter notified, then x is removed, which leaves an empty list
                                // and shows the placeholder.
                                if (galleryModels.get(index).getMessageID().equals(deletedMessages.get(i))) {
                                    galleryModels.remove(index);
                                    if (galleryModels != null && galleryModels.size() != 0) {
                                        if (holder.mediaAdapter != null) {
                                            holder.mediaAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        holder.webLinksList.setVisibility(View.GONE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                            holder.noData.setImageResource(R.drawable.ic_empty_icon);
                                        else
                                            holder.noData.setImageResource(R.drawable.empty_icon__1_);
                                        holder.noData.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Errors are printed and swallowed, so a failure partway through leaves earlier
            // removals in place.
            ex.printStackTrace();
        }
    }

    public void setData() {
        boolean isBurnoutUser = false;
        // The burnout lookup passes the literal 1, which matches entity because this branch runs
        // only when entity is 1. Otherwise the flag stays false.
        if (GalleryActivity.entity == 1) {
            isBurnoutUser = Helper.getInstance().getTheBurnoutUserAvailable(GalleryActivity.entityId, 1);
        }
        // The logged-in user's own ID selects getUserLinks; any other entity is queried with its
        // ID and type.
        if (GalleryActivity.entity == 1 && GalleryActivity.entityId.equals(AppSocket.loginUserID)) {
            galleryModels = conversationTable.getUserLinks(isBurnoutUser, AppSocket.loginUserID);
        } else {
            galleryModels = conversationTable.getLinks(GalleryActivity.entityId, GalleryActivity.entity, isBurnoutUser, AppSocket.loginUserID);
        }
        if (galleryModels != null && galleryModels.size() > 0) {
            // Type value 2 is the one the shared MediaAdapter receives from this fragment.
            holder.mediaAdapter = new MediaAdapter(2, galleryModels, activityHandler);
            holder.webLinksList.setAdapter(holder.mediaAdapter);
            holder.noData.setVisibility(View.GONE);
            holder.webLinksList.setVisibility(View.VISIBLE);
        } else {
            holder.webLinksList.setVisibility(View.GONE);
            holder.noData.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.noData.setImageResource(R.drawable.ic_empty_icon);
            else
                holder.noData.setImageResource(R.drawable.empty_icon__1_);
        }
    }


    public static class Holder {
        ImageView noData;
        RecyclerView webLinksList;
        LinearLayoutManager layoutManager;
        MediaAdapter mediaAdapter;


    }
}
