/*
 * onCreateView publishes uiHandler through HandlerHolder, builds an empty FileAdapter that reports
 * taps through adapterHandler, and starts the first load. loadTheList reads the database on a new
 * thread and posts the finished list back to the main thread, where the adapter is refilled and
 * the empty-state text is toggled. uiHandler reruns that same load whenever it is told the files
 * changed. onDestroyView withdraws the published handler.
 */
package com.torviro.troopim.FileDeck.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.FileDeck.Adapter.FileAdapter;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

/**
 * The "TM" page of FileDeckActivity: the chats (users and groups) that hold shared files, each with
 * its latest file. A tap opens that chat's files. Its handler, published as
 * HandlerHolder.tmFileFragment, takes 0/1 (hide/show the no-data text), 77, 1172 and 1173 (files
 * changed: reload) and 1153 (close the filter).
 */
public class TmFilesFragment extends Fragment {

    View rootView;
    RecyclerView rvFilesList;
    TextView tvNodata;
    FileAdapter fileAdapter;
    ConversationTable conversationTable;

    /**
     * Other screens send messages here through HandlerHolder.tmFileFragment; for 0 and 1, obj must
     * be the String to show, because it is cast without a check.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                case 1:
                    showNodataView(msg.what, (String) msg.obj);
                    break;
                // Clears the app-wide filter flag and resets the adapter to no filter; fileAdapter
                // is only created in onCreateView, so it is checked first.
                case 1153:
                    Helper.filterActivated = false;
                    if (fileAdapter != null)
                        fileAdapter.setTheUserData(Values.RecentList.FILER_NONE, "");
                    break;
                case 77:
                case Values.RecentList.UPDATE_THE_LIST:
                case Values.RecentList.UPDATE_FILE_NAME:
                    loadTheList();
                    break;
            }
        }
    };

    /**
     * FileAdapter sends what 1 with the tapped History; the chat's id, name, type and both orange
     * flags go to Navigation with the fixed text "Tm Files".
     */
    Handler adapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                History history = (History) msg.obj;
                Navigation.getInstance().openUserFiles(getActivity(), history.getEntityId(), history.getEntityName(), history.getEntityType(),
                        history.isOrangeMember(), history.isOrangeGroup(), "Tm Files", "", false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tmfiles_layout, container, false);
        // From here on other screens can reach this fragment; onDestroyView undoes it.
        HandlerHolder.tmFileFragment = uiHandler;
        conversationTable = ConversationTable.getInstance(getActivity());
        rvFilesList = rootView.findViewById(R.id.rvFilesList);
        tvNodata = rootView.findViewById(R.id.tvNodata);
        rvFilesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty; loadTheList fills it once the background read finishes.
        fileAdapter = new FileAdapter(getActivity(), new ArrayList<History>(), adapterHandler);
        rvFilesList.setAdapter(fileAdapter);
        loadTheList();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handler stops being published once the list and tvNodata are gone.
        HandlerHolder.tmFileFragment = null;
    }

    /** Reads the chats and their files off the main thread, then shows them. */
    private void loadTheList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A chat is kept only if it has at least one media item or document; its History
                // is then stamped with the newest file's names and time.
                final List<History> list = new ArrayList<>();
                for (History history : conversationTable.getRecentList(0, false, 1, AppSocket.loginUserID, AppSocket.havingCondition)) {
                    List<GalleryModel> files = conversationTable.getMedia(history.getEntityId(), history.getEntityType(), true, false, AppSocket.loginUserID);
                    files.addAll(conversationTable.getDocs(history.getEntityId(), history.getEntityType(), false, AppSocket.loginUserID));
                    if (files.isEmpty())
                        continue;
                    // The newest file is picked by comparing createdAt strings, and a file wins
                    // only when it is strictly greater. On a tie the earlier one stays, with media
                    // listed before documents. A null createdAt on either side blocks the swap.
                    // For example, if createdAt values compare as first < second > third, latest
                    // ends as the second file.
                    GalleryModel latest = files.get(0);
                    for (GalleryModel file : files)
                        if (file.getCreatedAt() != null && latest.getCreatedAt() != null && file.getCreatedAt().compareTo(latest.getCreatedAt()) > 0)
                            latest = file;
                    history.setFileName(latest.getFileName());
                    history.setEditedFileName(latest.getEditedFileName());
                    history.setCreatedAt(latest.getCreatedAt());
                    list.add(history);
                }
                // Views may only be touched on the main thread, so the result is posted to the
                // main Looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The read can finish after the fragment is detached; getString and the
                        // views need it attached, so in that case the result is dropped.
                        if (!isAdded())
                            return;
                        fileAdapter.setData(list);
                        fileAdapter.notifyDataSetChanged();
                        // 1 shows the No_Data text when no chat has files; 0 hides it.
                        showNodataView(list.isEmpty() ? 1 : 0, getString(R.string.No_Data));
                    }
                });
            }
        }).start();
    }

    /**
     * isVisible is 1 to show the text and any other value to hide it; the text is set either way.
     */
    private void showNodataView(int isVisible, String text) {
        tvNodata.setVisibility(isVisible == 1 ? View.VISIBLE : View.GONE);
        tvNodata.setText(text);
    }
}
