/*
 * Lists the user's root deck folders, lets the user filter them from a search box, create a folder
 * through a dialog and delete one, and keeps the list in step with folder events. The folders are
 * read from the local ConversationTable on a background thread and then bound to a FolderAdapter
 * on the main looper. Two lists are kept: folderModelList is the working list, and
 * folderModelOriginalList is a full copy that search-close and the event handlers restore from.
 * Create and delete go over the application socket with an acknowledgement. On success the local
 * table is updated and the reply is posted to uiHandler, which is published in
 * HandlerHolder.tmDeckFragment while the view exists.
 */
package com.torviro.troopim.FileDeck.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.FileDeck.Adapter.FolderAdapter;
import com.torviro.troopim.FileDeck.FileDeckActivity;
import com.torviro.troopim.FileDeck.Model.FilesData;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.socket.SocketConstants;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the search, add, filter-close and filter-reset buttons that
 * initViews registers.
 */
public class MyDeckFragment extends Fragment implements View.OnClickListener {

    View rootView;
    RecyclerView rvFilesList;
    LinearLayoutManager linearLayoutManager;
    /**
     * Working list of root folders. getTheList replaces this reference with the list returned by
     * getUserRootFolder, so after the first load it is that list and no longer the ArrayList
     * created here.
     */
    List<FolderModel> folderModelList = new ArrayList<>();
    /**
     * Full copy of the folders. setTheAdapter refreshes it unless isSerchMessage is set, and the
     * add, delete and rename handlers update it. addAll copies references, so both lists share the
     * same FolderModel objects.
     */
    List<FolderModel> folderModelOriginalList = new ArrayList<>();
    Socket mSocket;
    ConversationTable conversationTable;
    FolderAdapter folderAdapter;
    String WORKSPACE_ID, WORKSPACE_USERID;
    RelativeLayout rlnodata;
    ImageView ivNodata;
    TextView tvNodata;
    LinearLayout llFilterTab, filter_view, filter_searchViews;
    ImageView fabSeach, fabAddButton, iv_filter_close, iv_filter_reset;
    EditText search;
    Timer searchTimer;
    RelativeLayout searchPannel;
    /**
     * Set by setUserVisibleHint. onCreateView reads it to decide whether to show the progress
     * spinner before the first load.
     */
    boolean isUserVisible = false;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs the fragment. It is the target for HandlerHolder.tmDeckFragment. Codes 0 and
     * 1 toggle the no-data view, and the socket event codes carry a JSONObject reply that updates
     * both lists.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Code 0 hides the no-data layout and shows the list. Code 1 shows the no-data
                // layout.
                case 0:
                    String databaseNodata = (String) msg.obj;
                    showNodataView(0, databaseNodata);
                    break;

                case 1:
                    String dataVie = (String) msg.obj;
                    showNodataView(1, dataVie);
                    break;

                // The payload is the create acknowledgement. addTheNewFolder reads folder_id from
                // it and loads the full row from the table.
                case SocketConstants.SocketEvents.MYDECK_CREATE_FOLDER:
                    JSONObject newFolderObj = (JSONObject) msg.obj;
                    addTheNewFolder(newFolderObj);

                    break;

                // The payload holds a folder_id array, and every folder whose id is in that array
                // is dropped from both lists.
                case SocketConstants.SocketEvents.MYDECK_FOLDER_DELETED:
                    JSONObject detetdFolder = (JSONObject) msg.obj;
                    removeTheFolder(detetdFolder);
                    break;

                // The payload carries folder_id and the new name under the key file_name.
                case SocketConstants.SocketEvents.MYDECK_FOLDER_NAME_EDITED:
                    JSONObject updateFolder = (JSONObject) msg.obj;
                    updateTheFolderName(updateFolder);
                    break;

            }
        }
    };

    /**
     * Passed to FolderAdapter. Message 3 carries the FolderModel the user asked to delete, and the
     * request sends that single id both as a one-element folder_id array and as root_folder_id.
     */
    Handler adapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 3) {
                FolderModel folderModel = (FolderModel) msg.obj;
                try {
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject param = new JSONObject();
                        JSONArray folderIDs = new JSONArray();
                        folderIDs.put(folderModel.getFolderId());
                        param.put("folder_id", folderIDs);
                        param.put("root_folder_id", folderModel.getFolderId());
                        // The acknowledgement can arrive off the main thread. For that reason UI
                        // work is routed through showToast and through the handler in
                        // HandlerHolder, not done directly here.
                        mSocket.emit("mydeck_delete_folders", param, new Ack() {
                            @Override
                            public void call(Object... data) {
                                JSONObject repsoneObje = (JSONObject) data[0];
                                if (repsoneObje != null && repsoneObje.optBoolean("success")) {

                                    // The reply arrays are flattened to comma-separated strings by
                                    // stripping the brackets. For example, [12,15] becomes
                                    // "12,15". String ids keep their quotes, so ["12"] becomes
                                    // "\"12\"".
                                    conversationTable.deleteTheFolderINLocal(repsoneObje.optJSONArray("folder_id").toString().replace("[", "").replace("]", "")
                                            , repsoneObje.optJSONArray("root_folder_id").toString().replace("[", "").replace("]", ""));

                                    // The table delete above happens even when no handler is
                                    // registered. The list itself is changed only through
                                    // removeTheFolder on uiHandler's thread.
                                    if(HandlerHolder.tmDeckFragment!=null){
                                        HandlerHolder.tmDeckFragment.obtainMessage(SocketConstants.SocketEvents.MYDECK_FOLDER_DELETED,repsoneObje).sendToTarget();
                                    }

                                } else {
                                    // A reply that is null gives no feedback. An unsuccessful
                                    // reply shows the server's message.
                                    if(repsoneObje != null)
                                        showToast(repsoneObje.optString("message"));
                                }

                            }
                        });
                    } else {
                        showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Message 1 carries a FilesData and opens that user's files through openUserFiles.
     */
    Handler callBackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                FilesData filesData = (FilesData) msg.obj;
                openUserFiles(filesData);
            }
        }
    };

    boolean isSerchMessage = false;
    boolean is_filter_u_click = false;
    /**
     * Static, so the value is shared by every instance and survives recreation of the fragment.
     * Each path that closes search resets it to FILER_NONE.
     */
    public static int FILTER_TYPE = Values.RecentList.FILER_NONE;
    String searchText = "";
    /**
     * The create-folder dialog, kept so that setUserVisibleHint can dismiss it when the page is
     * hidden.
     */
    Dialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.filedeck_listlayout, container, false);

        // Publishes uiHandler so that socket callbacks can post deck events to it. onDestroyView
        // and onDestroy both set it back to null.
        HandlerHolder.tmDeckFragment = uiHandler;
        FragmentActivity activity = getActivity();
        // Throws NullPointerException if the fragment is not attached to an activity.
        Objects.requireNonNull(activity);
        // Assumes the application class is AppSocket. If the socket is never obtained, mSocket
        // stays null and the create and delete paths show the network toast.
        AppSocket application = (AppSocket) activity.getApplication();
        if (application != null) {
            mSocket = application.getSocketOn();
        }

        // The fragment instance keeps this field across view recreation, so the table instance is
        // fetched only once.
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getActivity());
        }

        // Must run before getTheList, because setTheAdapter uses rlnodata and rvFilesList.
        initViews();
        // The spinner opened here is closed by setTheAdapter through detachProgressWithoutText.
        if (isUserVisible)
            Helper.getInstance().openProgressWithoutText(getActivity());
        // Reads the local table off the main thread. The views are changed only in the Runnable
        // that setTheAdapter posts.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                getTheList();
            }
        });
        thread.start();
        return rootView;
    }

    /**
     * Runs when the page's visibility changes. It closes the keyboard when the page is shown, and
     * dismisses any open create dialog when the page is hidden, which also fires that dialog's
     * dismiss listener.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isUserVisible = isVisibleToUser;
        if (rootView != null && isUserVisible) {
            Helper.getInstance().closeKeyBoard(getActivity(), rootView);
        }
        if (!isUserVisible && rootView != null) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                Helper.getInstance().closeKeyBoard(getActivity(), rootView);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here as well as in onDestroyView, so that no event is posted to a fragment that
        // is gone.
        HandlerHolder.tmDeckFragment = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HandlerHolder.tmDeckFragment = null;
    }

    private void getTheList() {
        // Runs on the background thread from onCreateView, and on the main thread when
        // updateTheList calls it.
        folderModelList = conversationTable.getUserRootFolder();
        // The adapter is set even for an empty deck, so a folder created here is listed.
        setTheAdapter();
    }

    /**
     * Posts the binding to the main looper. The full copy is refreshed only outside search-message
     * mode, so a filtered result never overwrites it. The adapter is created once and is handed
     * folderModelList by reference; later loads call setData and notify instead.
     */
    private void setTheAdapter() {
        Handler ha = new Handler(Looper.getMainLooper());
        ha.post(new Runnable() {
            @Override
            public void run() {
                if (!isSerchMessage) {
                    // Guards against the copy having been set to null, so that clear and addAll
                    // below cannot throw.
                    if (folderModelOriginalList == null) {
                        folderModelOriginalList = new ArrayList<>();
                    }
                    folderModelOriginalList.clear();
                    folderModelOriginalList.addAll(folderModelList);
                }
                // The list is read off the main thread; its views change only here.
                rlnodata.setVisibility(folderModelList != null && folderModelList.size() > 0 ? View.GONE : View.VISIBLE);
                if (folderAdapter == null) {
                    folderAdapter = new FolderAdapter(getActivity(), folderModelList, adapterHandler);
                } else {
                    folderAdapter.setData(folderModelList);
                    folderAdapter.notifyDataSetChanged();
                }
                // Attaches the adapter only the first time or after it changes, so reloads do not
                // re-set the same adapter.
                if (rvFilesList.getAdapter() != folderAdapter) {
                    rvFilesList.setAdapter(folderAdapter);
                }

                Helper.getInstance().detachProgressWithoutText(getActivity());
            }
        });

    }

    /**
     * Looks up the views and sets the starting state: both FABs visible, the no-data image and
     * text hidden, and a vertical LinearLayoutManager on the list. It then registers the click
     * listeners and the search watcher.
     */
    private void initViews() {

        rvFilesList = rootView.findViewById(R.id.rvFilesList);
        llFilterTab = rootView.findViewById(R.id.llFilterTab);
        filter_searchViews = rootView.findViewById(R.id.filter_searchViews);
        iv_filter_close = rootView.findViewById(R.id.iv_filter_close);
        iv_filter_reset = rootView.findViewById(R.id.iv_filter_reset);
        search = rootView.findViewById(R.id.search);
        searchPannel = rootView.findViewById(R.id.rlPanal);
        rlnodata = rootView.findViewById(R.id.rlnodata);
        ivNodata = rootView.findViewById(R.id.ivNodata);
        tvNodata = rootView.findViewById(R.id.tvNodata);
        fabSeach = rootView.findViewById(R.id.fabSeach);
        fabAddButton = rootView.findViewById(R.id.fabAddButton);
        fabSeach.setVisibility(View.VISIBLE);
        fabAddButton.setVisibility(View.VISIBLE);
        ivNodata.setVisibility(View.GONE);
        ivNodata.setImageResource(R.drawable.ic__00);
        filter_view = rootView.findViewById(R.id.filter_view);

        tvNodata.setVisibility(View.GONE);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        rvFilesList.setLayoutManager(linearLayoutManager);

        fabSeach.setOnClickListener(this);
        fabAddButton.setOnClickListener(this);
        iv_filter_reset.setOnClickListener(this);
        iv_filter_close.setOnClickListener(this);

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing a leading space calls this watcher again with empty text. Both runs
                // then end with searchText set to "" and an unfiltered search, so " a" leaves the
                // box empty.
                if (s.toString().startsWith(" ")) {
                    search.setText("");
                }
                searchText = search.getText().toString();

                // The close icon is shown only when the trimmed text is not empty. For example,
                // "ab" shows it, and "" or "  " hides it.
                if (search != null && search.getText().toString().trim().length() > 0 && !search.getText().toString().trim().isEmpty()) {
                    if (iv_filter_close != null && iv_filter_close.getVisibility() == View.GONE) {
                        iv_filter_close.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iv_filter_close != null && iv_filter_close.getVisibility() == View.VISIBLE) {
                        iv_filter_close.setVisibility(View.GONE);
                    }
                }

                // The adapter does the filtering on each keystroke, using the text and the current
                // static FILTER_TYPE.
                if(folderAdapter!=null)
                folderAdapter.search(searchText,FILTER_TYPE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Opens the file screen for the user in FilesData, with fixed label and flag arguments. A null
     * FilesData does nothing.
     */
    private void openUserFiles(FilesData filesData) {
        if (filesData != null) {
            Navigation.getInstance().openUserFiles(getActivity(), filesData.getUserId(), "TeST", 1, filesData.getIsOrangeMember(), false, "My Deck", "", false);
        }
    }

    /**
     * Resets all search and filter state on the main looper, then queues a second post that shows
     * the full copy and reloads from the table. Because the second post runs after this one
     * finishes, the adapter has already been given the cleared filter before the reload.
     */
    private void updateTheList() {
        Handler ha = new Handler(Looper.getMainLooper());
        ha.post(new Runnable() {
            @Override
            public void run() {

                try{
                    Helper.getInstance().closeKeyBoard(FileDeckActivity.context,search);
                    // Clearing the text fires the search watcher, which runs the adapter search
                    // again with empty text.
                    search.getText().clear();
                    searchText = "";
                    FILTER_TYPE = Values.RecentList.FILER_NONE;
                    searchPannel.setVisibility(View.GONE);
                    filter_view.setVisibility(View.GONE);
                    fabSeach.setVisibility(View.VISIBLE);
                    fabAddButton.setVisibility(View.VISIBLE);
                    Helper.filterActivated = false;
                    llFilterTab.setVisibility(View.GONE);

                    if(folderAdapter!=null)
                        folderAdapter.setTheUserData(FILTER_TYPE, searchText);

                    if (isSerchMessage) {
                        if (searchTimer != null) {
                            searchTimer.cancel();
                            searchTimer = null;
                        }
                        isSerchMessage = false;
                    }

                    FILTER_TYPE = Values.RecentList.FILER_NONE;
                    search.getText().clear();
                    searchText = "";
                    Handler ha = new Handler(Looper.getMainLooper());
                    ha.post(new Runnable() {
                        @Override
                        public void run() {
                            if (folderModelList != null && folderModelList.size() > 0) {
                                // The working list is emptied, but the adapter is handed the full
                                // copy first. getTheList then replaces the working list reference
                                // and rebinds through setTheAdapter.
                                folderModelList.clear();
                            }
                            if(folderAdapter!=null){
                                folderAdapter.setData(folderModelOriginalList);
                                folderAdapter.notifyDataSetChanged();
                            }

                            getTheList();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Ids without a case are ignored.
        switch (v.getId()) {

            // Opens search. It focuses the box, shows the keyboard and the search and filter
            // panels, hides the activity's bottom views and both FABs, and sets
            // Helper.filterActivated so other screens see search as active.
            case R.id.fabSeach: {
                search.requestFocus();
                Helper.getInstance().openKeyBoard(FileDeckActivity.context,search);
                filter_view.setVisibility(View.VISIBLE);
                Helper.filterActivated = true;
                llFilterTab.setVisibility(View.GONE);
                searchPannel.setVisibility(View.VISIBLE);
                FileDeckActivity.showOrHideBottomViews(View.GONE);
                filter_searchViews.setVisibility(View.VISIBLE);
                fabSeach.setVisibility(View.GONE);
                fabAddButton.setVisibility(View.GONE);
            }
            break;

            // Closes search. It undoes every step of the open case, restores the activity's bottom
            // views and clears the text and FILTER_TYPE, then restores the list from the full copy
            // or reloads it.
            case R.id.iv_filter_close:{
                Helper.getInstance().closeKeyBoard(FileDeckActivity.context, v);
                search.getText().clear();
                searchText = "";
                FILTER_TYPE = Values.RecentList.FILER_NONE;
                searchPannel.setVisibility(View.GONE);
                FileDeckActivity.showOrHideBottomViews(View.VISIBLE);
                filter_view.setVisibility(View.GONE);
                fabSeach.setVisibility(View.VISIBLE);
                fabAddButton.setVisibility(View.VISIBLE);
                Helper.filterActivated = false;
                llFilterTab.setVisibility(View.GONE);

                if(folderAdapter!=null)
                    folderAdapter.setTheUserData(FILTER_TYPE, searchText);

                updatetheFiltersTab(Values.RecentList.FILER_NONE);

                if (isSerchMessage) {
                    if (searchTimer != null) {
                        searchTimer.cancel();
                        searchTimer = null;
                    }
                    isSerchMessage = false;
                    FILTER_TYPE = Values.RecentList.FILER_NONE;
                    search.getText().clear();
                    searchText = "";
                }

                // Two posts are queued in order. This one empties the working list and binds it,
                // and the one setTheList queues next binds the full copy, so the adapter ends up
                // showing the full copy.
                Handler ha = new Handler(Looper.getMainLooper());
                ha.post(new Runnable() {
                    @Override
                    public void run() {
                        if (folderModelList != null && folderModelList.size() > 0) {
                            folderModelList.clear();
                        }
                        if(folderAdapter!=null){
                            folderAdapter.setData(folderModelList);
                            folderAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // With a non-empty copy the list is restored without touching the table. An empty
                // copy triggers a full reload through updateTheList.
                if (folderModelOriginalList != null && folderModelOriginalList.size() > 0) {
                    setTheList(folderModelOriginalList);
                } else {
                    updateTheList();
                }
            }break;

            case R.id.iv_filter_reset:
                // Clearing the text fires the search watcher, which re-runs the adapter search
                // with empty text and the current FILTER_TYPE.
                search.getText().clear();
                updatetheFiltersTab(Values.RecentList.FILER_NONE);
                break;

            case R.id.fabAddButton: {
                createFolder();
            }
            break;

        }

    }

    private void updatetheFiltersTab(int type){
    }

    /**
     * Binds the given list on the main looper, shows the list, and toggles the no-data layout by
     * the list's size. The image is chosen by isSerchMessage. The current filter is re-applied
     * before notifying, and the progress dialog is closed.
     */
    private void setTheList(List<FolderModel> allHistory) {
        Handler ha = new Handler(Looper.getMainLooper());
        ha.post(new Runnable() {
            @Override
            public void run() {
                if (rvFilesList != null && rvFilesList.getVisibility() != View.VISIBLE)
                    rvFilesList.setVisibility(View.VISIBLE);
                if (allHistory != null && allHistory.size() > 0) {
                    rlnodata.setVisibility(View.GONE);
                } else {
                    rlnodata.setVisibility(View.VISIBLE);
                }
                if (!isSerchMessage) {
                    ivNodata.setImageResource(R.drawable.no_data);
                } else
                    ivNodata.setImageResource(R.drawable.min_three_char);

                if(folderAdapter!=null) {
                    folderAdapter.setData(allHistory);
                    folderAdapter.setTheUserData(FILTER_TYPE, searchText);
                    folderAdapter.notifyDataSetChanged();
                }

                Helper.getInstance().closeProgress(FileDeckActivity.context);

            }
        });
    }


    /**
     * Reads the default display's metrics through WindowManager. createFolder uses the width from
     * it to size its dialog.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * The name field of the current create dialog, read by its Done handler.
     */
    TextView newFoldeName;

    /**
     * Builds and shows the create-folder dialog. Cancel dismisses it; Done dismisses it and sends
     * the name when both the network and the socket are up. Either way the dismiss listener hides
     * the keyboard and signals the main activity.
     */
    private void createFolder() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filename_edit);
        // The dialog is 90% of the screen width, truncated to int. For example, a 1000-pixel
        // screen gives 900.
        int width = (int) (getDeviceMetrics(getActivity()).widthPixels * 0.90);
        dialog.getWindow().getAttributes().width = width;
        newFoldeName = dialog.findViewById(R.id.newGroupName);
        TextView cancel = dialog.findViewById(R.id.tvCancel);
        TextView tvLable = dialog.findViewById(R.id.tvLable);
        tvLable.setBackgroundColor(ContextCompat.getColor(getActivity(), Theme.PRESENT_THEME == 2 ?
                R.color.colorPrimaryLight : R.color.five_dark_blue));
        TextView done = dialog.findViewById(R.id.tvDone);
        tvLable.setText(getString(R.string.Create_Folder));
        newFoldeName.setHint(getString(R.string.New_Folder));
        newFoldeName.requestFocus();
        if (newFoldeName != null) {
            if (newFoldeName.isFocusable()) {
                // Keeps the soft keyboard open for the name field while the dialog is up.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.getInstance().closeKeyBoard(getActivity(), v);
                dialog.dismiss();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the dismiss listener hide the keyboard before the request
                // is sent. Blank names are rejected later in createNewFolder.
                dialog.dismiss();
                Helper.getInstance().closeKeyBoard(getActivity(), v);
                if (Helper.getConnectivityStatus(getActivity()) && mSocket != null && mSocket.connected()) {
                    createNewFolder(newFoldeName.getText().toString());
                } else {
                    ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                }
            }
        });

        // Runs on every dismissal: Cancel, Done, and the dismiss from setUserVisibleHint. If
        // getView returns null, the resulting exception is caught and only printed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm!=null){
                        imm.hideSoftInputFromWindow(getView().getWindowToken(),0 );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sends message 1124 to the main activity's handler whenever one is registered.
                if(HandlerHolder.mainActivityUiHandler!=null)
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1124).sendToTarget();

            }
        });

        dialog.show();
    }

    /**
     * Rejects null, blank, and the literal text "null" after trimming, so "  null " shows "Enter
     * folder name". The untrimmed text is sent as folder_name, so " Docs " keeps its spaces.
     */
    private void createNewFolder(String text) {
        if (text != null && !text.trim().isEmpty() && !text.trim().equals("null")) {
            if (text != null && !text.trim().isEmpty() && text.trim().length() > 0) {
                try {
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject folderObj = new JSONObject();
                        folderObj.put("folder_name", text);
                        // On success the reply is stored through createDirectory, then posted to
                        // uiHandler so that addTheNewFolder updates the list. A failed or missing
                        // reply shows a toast.
                        mSocket.emit("mydeck_create_folder", folderObj, new Ack() {
                            @Override
                            public void call(Object... data) {
                                if (data != null) {
                                    JSONObject repsoneObje = (JSONObject) data[0];
                                    if (repsoneObje != null) {
                                        if (repsoneObje.optBoolean("success")) {
                                            // Fetches the table here too if it was never set, so
                                            // the callback can store the folder.
                                            if (conversationTable == null) {
                                                conversationTable = ConversationTable.getInstance(getActivity());
                                            }
                                            conversationTable.createDirectory(repsoneObje);
                                            if (HandlerHolder.tmDeckFragment != null) {
                                                HandlerHolder.tmDeckFragment.obtainMessage(SocketConstants.SocketEvents.MYDECK_CREATE_FOLDER, repsoneObje).sendToTarget();
                                            }
                                        } else {
                                            showToast(repsoneObje.optString("message"));
                                        }
                                    } else {
                                        showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                    }
                                } else {
                                    showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                }
                            }
                        });
                    } else {
                        showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            showToast("Enter folder name");
        }
    }

    /**
     * Loads the new folder from the table by the reply's folder_id and appends it to both lists.
     * The adapter is then rebound to the full copy, with the current search and filter re-applied.
     */
    private void addTheNewFolder(JSONObject repsoneObje) {
        if (repsoneObje != null) {
            // optInt returns 0 when folder_id is missing or not numeric, so the lookup is done
            // with id 0.
            FolderModel folderModel = conversationTable.getTheFolder(repsoneObje.optInt("folder_id"));
            folderModelList.add(folderModel);
            folderModelOriginalList.add(folderModel);
            // It runs on the main thread, through message 2001; the adapter refresh is posted to
            // the main looper.
            Handler ha = new Handler(Looper.getMainLooper());
            ha.post(new Runnable() {
                @Override
                public void run() {
                    // A folder now exists, so the no-data layout is hidden.
                    rlnodata.setVisibility(View.GONE);
                    if (folderAdapter != null) {
                        folderAdapter.setData(folderModelOriginalList);
                        folderAdapter.setTheUserData(FILTER_TYPE, searchText);
                        folderAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Removes from both lists every folder whose id appears in the reply's folder_id array, then
     * rebinds the full copy with the filter. Decrementing i after a removal rechecks the element
     * that shifted into that slot. For example, ids [4,7,9] with [7,9] deleted: 7 is removed at
     * i=1, i goes back to 0 then up to 1, 9 is removed, and [4] is left.
     */
    private void removeTheFolder(JSONObject detetdFolder) {
        if (detetdFolder != null) {
            try {
                JSONArray deletedArray = detetdFolder.optJSONArray("folder_id");
                if (folderModelList != null && folderModelList.size() > 0) {
                    for (int i = 0; i < folderModelList.size(); i++) {
                        if (isExistsInDeleteObject(deletedArray, folderModelList.get(i).getFolderId())) {
                            folderModelList.remove(i);
                            i--;
                        }
                    }
                }

                if (folderModelOriginalList != null && folderModelOriginalList.size() > 0) {
                    for (int i = 0; i < folderModelOriginalList.size(); i++) {
                        if (isExistsInDeleteObject(deletedArray, folderModelOriginalList.get(i).getFolderId())) {
                            folderModelOriginalList.remove(i);
                            i--;
                        }
                    }
                }
                Handler ha = new Handler(Looper.getMainLooper());
                ha.post(new Runnable() {
                    @Override
                    public void run() {
                        if (folderAdapter != null) {
                            folderAdapter.setData(folderModelOriginalList);
                            folderAdapter.setTheUserData(FILTER_TYPE, searchText);
                            folderAdapter.notifyDataSetChanged();
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renames the first folder with a matching id in each list, using file_name from the payload.
     * Both lists hold the same FolderModel objects, so this usually sets the same object twice.
     * Only a notify follows, which relies on the adapter reading these same objects.
     */
    private void updateTheFolderName(JSONObject updateFolder) {
        try {
            if (updateFolder != null) {
                if (folderModelList != null && folderModelList.size() > 0) {
                    for (int i = 0; i < folderModelList.size(); i++) {
                        // optInt returns 0 when folder_id is absent, so such a payload matches
                        // only a folder whose id is 0.
                        if (folderModelList.get(i).getFolderId() == updateFolder.optInt("folder_id")) {
                            folderModelList.get(i).setFolderName(updateFolder.optString("file_name"));
                            break;
                        }
                    }
                }
            }
            if (updateFolder != null) {
                if (folderModelOriginalList != null && folderModelOriginalList.size() > 0) {
                    for (int i = 0; i < folderModelOriginalList.size(); i++) {
                        if (folderModelOriginalList.get(i).getFolderId() == updateFolder.optInt("folder_id")) {
                            folderModelOriginalList.get(i).setFolderName(updateFolder.optString("file_name"));
                            break;
                        }
                    }
                }
            }

            Handler ha = new Handler(Looper.getMainLooper());
            ha.post(new Runnable() {
                @Override
                public void run() {
                    if (folderAdapter != null) {
                        folderAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares string forms, so both 12 and "12" in the array match folder id 12. A null or empty
     * array returns false, and any exception while reading returns false.
     */
    private boolean isExistsInDeleteObject(JSONArray deletedArray, int folderId) {
        try {
            if (deletedArray != null && deletedArray.length() > 0) {
                for (int i = 0; i < deletedArray.length(); i++) {
                    if (deletedArray.get(i).toString().equals(String.valueOf(folderId))) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showToast(final String messsage) {
        // Posted to the main looper because socket acknowledgement callbacks call this method from
        // off the main thread.
        Handler ha = new Handler(Looper.getMainLooper());
        ha.post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(getActivity(),messsage);
            }
        });
    }

    /**
     * 1 shows the no-data layout together with its image and text. 0 hides all three and shows the
     * list. Other values change nothing.
     */
    public void showNodataView(int isVisible, String databaseNodata) {
        if (isVisible == 1) {
            rlnodata.setVisibility(View.VISIBLE);
            ivNodata.setVisibility(View.VISIBLE);
            tvNodata.setVisibility(View.VISIBLE);
        } else if (isVisible == 0) {
            rlnodata.setVisibility(View.GONE);
            tvNodata.setVisibility(View.GONE);
            ivNodata.setVisibility(View.GONE);
            rvFilesList.setVisibility(View.VISIBLE);
        }
    }
}
