/*
 * Shows and edits the comments and tags of one folder, given as a FolderModel in the arguments.
 * The view is inflated once, by onCreateView or by setUserVisibleHint, whichever runs first.
 * initviews then wires the inputs and loads the folder's tags from ConversationTable, and a
 * visibility hint loads its comments. Sending a comment or adding or removing a tag emits a socket
 * event; its ack updates the local table and, through posts to the main looper, the views.
 * uiHandler, registered in HandlerHolder, takes messages 2005 (comment), 2006 (tags added) and
 * 2007 (tag removed) from elsewhere, and handler drives a 60-second adapter refresh.
 */
package com.torviro.troopim.FileDeck.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.CustomView.FlowLayout;
import com.torviro.troopim.FileDeck.Adapter.FileCommentAdapter;
import com.torviro.troopim.FileDeck.Adapter.FolderInfoActivity;
import com.torviro.troopim.FileDeck.Model.CommentModel;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the send icon and the add-tag button, which share one debounce
 * timestamp.
 */
public class FolderCommentFragment extends Fragment implements View.OnClickListener {

    LinearLayoutManager linearLayoutManager;
    View rootView;
    RecyclerView rcvCommentList;
    FileCommentAdapter fileCommentAdapter;
    EditText etCommentText;
    ImageView ivSendMessage;
    EditText tvAddTag;
    ConversationTable conversationTable;
    FolderModel folderModel;
    ImageView ivNodata;
    RelativeLayout rlBottomView;
    RelativeLayout rlParentView;
    ScrollView scrollView;
    TextView tvAddTagButton;
    FlowLayout flowlayout;
    TextView tvNoNotes;
    /**
     * Height of rlParentView, read after the first layout pass in setHeight.
     */
    int height=0;
    /**
     * Backs the comment adapter; getTheCommentData replaces it with the list read from the
     * database.
     */
    List<CommentModel> models=new ArrayList<>();
    /**
     * Set only by getTheCommentData when comments exist; addComment and sendComment start a
     * refresh chain only while it is false.
     */
    boolean updateTheAdapterCalled=false;
    /**
     * Cached tag strings, used for the duplicate check on add and to find the index passed to
     * emitAndRemoveTag.
     */
    JSONArray tagsdata=new JSONArray();
    /**
     * Records the last visibility hint.
     */
    boolean isVisible=false;
    /**
     * True once comments were loaded and shown; while false, each visibility hint reloads them.
     */
    boolean settheViews=false;
    /**
     * Runs the updateAdapter refresh chain; it is nulled in onDestroyView and onDestroy, and
     * recreated in onCreateView.
     */
    Handler handler=new Handler();
    /**
     * elapsedRealtime of the last accepted button click; a click within 800 ms of it is ignored.
     */
    public long mLastClickTimePopup = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Every emit in this class reads the static AppSocket.mSocket, so it is refreshed from the
        // application before any view work.
        AppSocket.mSocket=((AppSocket)getActivity().getApplication()).getSocketOn();


        // rootView is kept in the field, so a later onCreateView returns the same view, including
        // one inflated earlier by setUserVisibleHint.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.filecomment_layout,container,false);

            if(conversationTable==null)
                conversationTable=ConversationTable.getInstance(getActivity());
            if(handler==null)
                handler=new Handler();

            // Registers uiHandler so other screens can deliver messages 2005 to 2007 here.
            HandlerHolder.folderDeckCommentHandler = uiHandler;

            // The "object" argument must be a FolderModel; every folder_id filter and emit below
            // reads its id.
            folderModel = (FolderModel) getArguments().getSerializable("object");
            initviews();

        } else {
            // handler is null after onDestroyView, so a recreated view gets a new one and restarts
            // the refresh chain when comments are already loaded.
            if(handler==null) {
                handler=new Handler();
                if(models!=null && models.size()>0 && fileCommentAdapter!=null)
                    updateAdapter();
            }
            HandlerHolder.folderDeckCommentHandler = uiHandler;
        }

        return rootView;
    }

    /**
     * Handles a comment delivered by message 2005: it builds a CommentModel from the payload's
     * "comment" but stamps it with the current time, the logged-in user id and the name "Myself",
     * then shows it on the main looper.
     */
    private void addComment(JSONObject object) {
        // S is milliseconds, zero-padded to the six letters, so 123 ms formats as "000123".
        final String newDate= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(System.currentTimeMillis());
        final String displayDate= Helper.getInstance().localDateToIndiaDate(newDate);
        CommentModel model=new CommentModel();
        model.setCommentdata(object.optString("comment"));
        model.setCreatedAt(Helper.getInstance().indiaTimeTolocalTime(displayDate));
        model.setUserid(AppSocket.loginUserID);
        model.setMessageID(String.valueOf(folderModel.getFolderId()));
        model.setName("Myself");
        // The model is added to the list on the caller's thread, before the posted view update
        // runs.
        models.add(model);
        final CommentModel model1=model;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ivNodata != null && ivNodata.getVisibility() == View.VISIBLE)
                    ivNodata.setVisibility(View.GONE);
                if (tvNoNotes != null && tvNoNotes.getVisibility() == View.VISIBLE)
                    tvNoNotes.setVisibility(View.GONE);

                // A new adapter is built over models, which already holds the new comment;
                // otherwise the comment is handed to the existing adapter.
                if (fileCommentAdapter == null) {
                    fileCommentAdapter = new FileCommentAdapter(getActivity(), models);
                    rcvCommentList.setAdapter(fileCommentAdapter);
                } else {


                    fileCommentAdapter.addItem(model1);
                    fileCommentAdapter.notifyDataSetChanged();
                    // Scrolls to the last index, for example position 4 when the list holds 5
                    // comments.
                    rcvCommentList.scrollToPosition(models.size()-1);

                }
            }
        });
        // Starts a 60-second refresh chain when getTheCommentData did not start one.
        if (!updateTheAdapterCalled)
            updateAdapter();
    }

    /**
     * Needs rootView inflated and folderModel set first, since addTheFlowLayoutViews reads the
     * folder id.
     */
    private void initviews() {

        linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        flowlayout=rootView.findViewById(R.id.flowlayout);

        rcvCommentList = (RecyclerView) rootView.findViewById(R.id.rcvCommentList);
        rcvCommentList.setLayoutManager(linearLayoutManager);
        etCommentText = (EditText) rootView.findViewById(R.id.etCommentText);
        ivSendMessage = (ImageView) rootView.findViewById(R.id.ivSendMessage);
        ivSendMessage.setOnClickListener(this);

        tvAddTag = rootView.findViewById(R.id.tvAddTag);
        ivNodata = rootView.findViewById(R.id.ivNodata);
        rlBottomView = rootView.findViewById(R.id.rlBottomView);
        scrollView=rootView.findViewById(R.id.scrollView);
        rlParentView=rootView.findViewById(R.id.rlParentView);
        tvNoNotes = rootView.findViewById(R.id.tvNoNotes);
        tvAddTagButton=rootView.findViewById(R.id.tvAddTagButton);
        tvAddTagButton.setOnClickListener(this);
        setHeight();


        // On the keyboard's Done action the tag text must be non-blank and longer than 2
        // characters after trimming, so "ab" shows a toast and "abc" is emitted; the untrimmed
        // text is what gets sent.
        tvAddTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId== EditorInfo.IME_ACTION_DONE){
                    if(!tvAddTag.getText().toString().trim().isEmpty()) {
                        if(tvAddTag.getText().toString().trim().length()>2) {
                            if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                                emitAndaddTag(tvAddTag.getText().toString());
                            } else {
                                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));

                            }
                        }else{
                            ToastUtil.getInstance().showToast(getActivity()," max 3 character for tag ");

                        }
                    }
                }
                // Returning false leaves the Done action to the default editor handling as well.
                return false;
            }
        });
        // Resizes the bottom bar as the comment text gains or loses lines.
        etCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setTheMessageBoxSize(etCommentText.getLineCount());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addTheFlowLayoutViews();

    }

    /**
     * A global layout listener is used because the parent's height is only known after layout; it
     * removes itself so the resize runs once.
     */
    private void setHeight() {

        rlParentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                height = rlParentView.getHeight();
                rlParentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                // The tag scroll area takes 20% of the parent, for example 300 px of a 1500 px
                // parent.
                params.height = (int) (height*0.2);
                scrollView.setLayoutParams(params);
            }
        });
    }

    /**
     * Emits the typed tags for this folder and, on a successful ack, caches them, adds their
     * views, stores them in the table and notifies the folder files screen.
     */
    private void emitAndaddTag(final String tags) {

        try {

            // The duplicate check compares the whole trimmed input with each cached tag, so "a,b"
            // is checked as one string and not part by part.
            if(tagsdata!=null && tagsdata.length()>0){
                for(int i=0;i<tagsdata.length();i++){
                    if(tagsdata.get(i).toString().trim().equals(tags.trim())){
                        ToastUtil.getInstance().showToast(getActivity(),"Tag already exists");
                        return;
                    }
                }

            }

            final JSONArray jsonArray = new JSONArray();
            // Splits on commas without trimming, so "x, y" yields "x" and " y"; String.split drops
            // trailing empty parts, so "a,b," yields two tags and "," yields none.
            if (tags.contains(",")) {

                String[] array = tags.split(",");
                if(array.length>0){
                    for (int j = 0; j < array.length; j++) {
                        jsonArray.put(array[j]);
                    }
                }

            } else {
                jsonArray.put(tags);
            }

            final JSONObject jsonObject = new JSONObject();
            // The server receives the tags as JSON text, for example ["a","b"], while the local
            // message below carries the array itself.
            jsonObject.put("tags", jsonArray.toString());
            jsonObject.put("folder_id", folderModel.getFolderId());
            // The folder files screen gets the tags as an array, as the socket's 2006 gives them.
            final JSONObject added = new JSONObject();
            added.put("tags", jsonArray);
            added.put("folder_id", folderModel.getFolderId());


            AppSocket.mSocket.emit("mydeck_add_folder_tag", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    // The ack arrives on the socket thread, so UI work is posted to the main
                    // looper.
                    if (args[0] != null) {
                        // The first ack argument is read as a JSONObject with "success" and, on
                        // failure, "message".
                        JSONObject object = (JSONObject) args[0];
                        if (object.optBoolean("success")) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // One tag view for each tag of the split array, as the
                                    // cache below is updated from it.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        tagsdata.put(jsonArray.optString(i));
                                        addTagView(jsonArray.optString(i));
                                    }
                                    tvAddTag.getText().clear();
                                }
                            });

                            // The table is updated straight away on the socket thread, while the
                            // cache and views change later on the main looper.
                            conversationTable.addorupdateTheMydeckFolderTag(folderModel.getFolderId(),jsonArray);

                            // Forwards the added tags as message 2006 to the folder files
                            // screen, if it is registered.
                            if (HandlerHolder.mydeckFolderFiles != null)
                                HandlerHolder.mydeckFolderFiles.obtainMessage(2006, added).sendToTarget();

                        } else if (object != null) {

                            // Shows the server's message through showToast, which posts to the
                            // main looper.
                            showToast(object.optString("message"));

                        } else {
                            showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Posts to the main looper so that socket ack callbacks can call it.
     */
    public void showToast(final String message) {

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                ToastUtil.getInstance().showToast(getActivity(), message);
            }
        });


    }

    /**
     * tagclickposition is the index of the tag in tagsdata found by the click handler, and view is
     * the tag view to drop from the flow layout.
     */
    private void emitAndRemoveTag(final String tags, final int tagclickposition, final View view) {

        try {

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag", tags);
            jsonObject.put("folder_id", folderModel.getFolderId());

            AppSocket.mSocket.emit("mydeck_remove_folder_tag", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {

                    if (args[0] != null) {
                        JSONObject object = (JSONObject) args[0];

                        if (object != null && object.optBoolean("success")) {

                            // Square brackets are stripped from the tag before it is removed from
                            // the table.
                            conversationTable.removeMyDeckFolderTags(tags.replace("[","").replace("]",""), folderModel.getFolderId());

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes by the index captured at click time, so it assumes
                                    // tagsdata has not shifted since then.
                                    tagsdata.remove(tagclickposition);
                                    tvAddTag.getText().clear();
                                    flowlayout.removeView(view);
                                }
                            });


                            // Forwards the request payload itself, with "tag" and "folder_id", as
                            // message 2007.
                            if (HandlerHolder.mydeckFolderFiles != null)
                                HandlerHolder.mydeckFolderFiles.obtainMessage(2007, jsonObject).sendToTarget();

                        } else if (object != null) {

                            showToast(object.optString("message"));

                        } else {
                            showToast((getString(R.string.Something_went_wrong_Please_try_again_later)));
                        }

                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Picks the bottom bar height from the line count: one line or fewer uses signUpFieldSize, two
     * use galleryDocLinkItemheight, three or more use groupProfilePic. getLineCount can be 0
     * before layout, which takes the one-line branch.
     */
    private void setTheMessageBoxSize(int lineCount) {

        try {
            if (lineCount > 2) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlBottomView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.groupProfilePic);
                rlBottomView.setLayoutParams(params);
            } else if (lineCount > 1) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlBottomView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.galleryDocLinkItemheight);
                rlBottomView.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlBottomView.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.signUpFieldSize);
                rlBottomView.setLayoutParams(params);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Loads this user's comments for the folder from the table and toggles the empty placeholder;
     * loginUserID must be numeric text, as parseInt throws otherwise and nothing here catches it.
     */
    private void getTheCommentData() {


        List<CommentModel> comments = conversationTable.getUserComments(Integer.parseInt(AppSocket.loginUserID),
                folderModel.getFolderId());

        // Only a missing adapter is created here; an existing adapter is left as is.
        models=comments;

        if(models!=null && models.size()>0) {
            if (fileCommentAdapter == null) {
                fileCommentAdapter = new FileCommentAdapter(getActivity(), models);
                rcvCommentList.setAdapter(fileCommentAdapter);
            }

            ivNodata.setVisibility(View.GONE);
            tvNoNotes.setVisibility(View.GONE);
            updateTheAdapterCalled = true;


            // Starts a refresh chain each time comments are found here.
            updateAdapter();
            settheViews=true;

        }else{
            // Null or empty results show the placeholder and clear both flags, so the next
            // visibility hint queries again.
            settheViews=false;
            updateTheAdapterCalled=false;
            tvNoNotes.setVisibility(View.VISIBLE);
            ivNodata.setVisibility(View.VISIBLE);
        }

        }


    /**
     * The table holds the tags as one comma-separated string; for example "work,null, ,home" adds
     * "work" and "home" to the cache and the layout.
     */
    private void addTheFlowLayoutViews() {

        try {

            String tagdatafromdb=conversationTable.getTags(folderModel.getFolderId());


            if(tagdatafromdb!=null) {
                if (tagdatafromdb.contains(",")) {
                    String[] str = tagdatafromdb.split(",");
                    for (int i = 0; i < str.length; i++) {
                        if (str[i] != null && !str[i].trim().isEmpty() && !str[i].trim().equals("null")) {
                            tagsdata.put(str[i]);
                            addTagView(str[i]);
                        }
                    }
                } else {
                    // With no comma the whole string is cached as is; addTagView still skips a
                    // blank or "null" value.
                    tagsdata.put(tagdatafromdb);
                    addTagView(tagdatafromdb);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Bound to the looper of the thread that builds the fragment. Every case ignores messages
     * whose folder_id differs from this folder, and optInt gives 0 when the id is missing.
     */
    Handler uiHandler = new Handler() {


        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);


            switch (msg.what) {

                case 2005:
                    JSONObject jsonObject=(JSONObject)msg.obj;
                    if(jsonObject!=null && jsonObject.optInt("folder_id")==folderModel.getFolderId())
                        addComment(jsonObject);

                    break;
                case 2006:
                    JSONObject jsonObject1=(JSONObject)msg.obj;
                    if(jsonObject1!=null && jsonObject1.optInt("folder_id")==folderModel.getFolderId()) {
                        // optString turns an array value into its JSON text, which
                        // stringToJsonArray parses again; these views are added without changing
                        // tagsdata.
                        JSONArray tags = Helper.stringToJsonArray(jsonObject1.optString("tags"));

                        if (tags != null && tags.length() > 0) {
                            for (int i = 0; i < tags.length(); i++) {
                                try {

                                    addTagView(((tags.get(i)).toString()));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        }
                    break;
                case 2007:

                    JSONObject object = (JSONObject) msg.obj;

                    if(object!=null && object.optInt("folder_id")==folderModel.getFolderId()) {

                        if (flowlayout != null && flowlayout.getChildCount() > 0) {
                            for (int i = 0; i < flowlayout.getChildCount(); i++) {
                                View view1 = flowlayout.getChildAt(i);
                                // Compares the view's tag, with leading and trailing double quotes
                                // stripped, against "tag", and removes only the first match;
                                // breaking right away also avoids walking the shifted child
                                // indexes.
                                if (view1.getTag() != null && view1.getTag().toString().replaceAll("^\"+|\"+$", "") != null &&
                                        view1.getTag().toString().replaceAll("^\"+|\"+$", "").equals(object.optString("tag"))) {
                                    flowlayout.removeView(view1);
                                    break;
                                }
                            }
                        }
                    }

                    break;

            }


        }
    };



    /**
     * In a pager this can run before the fragment is attached; it then only records the hint.
     * Attached but before onCreateView, it inflates rootView itself with no parent, through the
     * host, which must be a FolderInfoActivity. onCreateView then returns that view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Runs for both visible and hidden hints.
        super.setUserVisibleHint(isVisibleToUser);

        isVisible=isVisibleToUser;

        // Before attach there is no activity to inflate with, so only the hint is kept.
        if(getActivity()==null)
            return;

        if(rootView==null) {
            FolderInfoActivity context = ((FolderInfoActivity) getActivity());
            LayoutInflater inflater = (LayoutInflater) context.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.filecomment_layout, null, false);
            if(conversationTable==null)
                conversationTable=ConversationTable.getInstance(getActivity());
            if(handler==null)
                handler=new Handler();

            HandlerHolder.folderDeckCommentHandler = uiHandler;

            folderModel = (FolderModel) getArguments().getSerializable("object");
            initviews();

        }

        // Queries the table again on every hint while the list is empty or views were not set.
        if(models==null || models.size()==0 || !settheViews){
            getTheCommentData();
        }


        if(getActivity()!=null) {
            // Closes the keyboard on each hint change, shown or hidden.
            Helper.getInstance().closeKeyBoard(getActivity(), rootView);
        }


    }

    /**
     * Drops the handler and the uiHandler registration, so 2005 to 2007 no longer reach this
     * fragment.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(handler!=null)
            handler=null;

        HandlerHolder.folderDeckCommentHandler = null;
    }

    @Override
    public void onDestroyView()
    {
        // Removing all callbacks cancels pending refresh runnables, and the null field stops any
        // running one from reposting.
        super.onDestroyView();
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
            handler=null;
        }

        // Hides the keyboard while the activity is still reachable.
        hideKeyboard();

        HandlerHolder.folderDeckCommentHandler = null;
    }



    /**
     * Sets SOFT_INPUT_STATE_ALWAYS_HIDDEN on the activity window, which stays in force for that
     * window after this view is gone; exceptions, such as a missing activity, are only logged.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager method = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (method != null && method.isActive()) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (getActivity().getCurrentFocus() != null) {
                    method.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Adds one removable tag view to the flow layout on the main looper, so socket callbacks can
     * call it; null, blank and "null" values are skipped.
     */
    private void addTagView(final String s) {

        if (s != null && !s.trim().isEmpty() && !s.trim().equals("null")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.tag_item, null);

                    final TextView textView = (TextView) view.findViewById(R.id.tvTagName);
                    // Strips surrounding double quotes for display and pads three spaces on each
                    // side, while the view tag keeps the raw value used by message 2007.
                    textView.setText("   " + s.replaceAll("^\"+|\"+$", "") + "   ");

                    view.setTag(s);

                    // Each tag view is 40 dp tall with 5 dp side margins, converted with dip2px.
                    int height = dip2px(getActivity(),40.0f);
                    ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                            ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                            height);

                    marginLayoutParams.setMargins(dip2px(getActivity(),5.0f), 0, dip2px(getActivity(),5.0f), 0);

                    // The tag text and its close icon do the same work: find the first cached tag
                    // that, without quotes and trimmed, equals the trimmed label; for example
                    // cached "\"work\"" matches label "   work   " and its index goes to
                    // emitAndRemoveTag.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                                if (tagsdata != null && tagsdata.length() > 0) {
                                    for (int i = 0; i < tagsdata.length(); i++) {
                                        try {
                                            if (tagsdata.get(i).toString().replaceAll("\"", "").trim().equals(
                                                    textView.getText().toString().trim())) {
                                                emitAndRemoveTag(textView.getText().toString().trim(),
                                                        i, view);
                                                break;
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            } else {

                                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));

                            }
                        }
                    });
                    ((ImageView) view.findViewById(R.id.ivClose)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                                if (tagsdata != null && tagsdata.length() > 0) {
                                    for (int i = 0; i < tagsdata.length(); i++) {
                                        try {
                                            if (tagsdata.get(i).toString().replaceAll("\"", "").trim().equals(
                                                    textView.getText().toString().trim())) {
                                                emitAndRemoveTag(textView.getText().toString().trim(),
                                                        i, view);
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            } else {

                                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));

                            }
                        }
                    });

                    flowlayout.addView(view, marginLayoutParams);

                }
            });
        }
    }

    /**
     * Rounds to the nearest pixel, for example 5 dp at density 2.75 gives 13.75 + 0.5, truncated
     * to 14.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * The inverse rounding, for example 110 px at density 2.75 gives 40.5, truncated to 40.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Each call starts its own chain: the first notify runs after 60 seconds, then it reposts
     * every 60 seconds until models is empty or handler is null. fileCommentAdapter must exist
     * whenever models is non-empty.
     */
    public void updateAdapter(){

        if(handler!=null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (models != null && models.size() > 0) {
                        fileCommentAdapter.notifyDataSetChanged();
                        if(handler!=null)
                            handler.postDelayed(this, 60000);
                    }
                }
            }, 60000);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.ivSendMessage:


                // The window is shared by both buttons, so tapping send at 1000 ms and add-tag at
                // 1500 ms drops the second tap.
                if(SystemClock.elapsedRealtime() - mLastClickTimePopup < 800){
                    return;
                }
                mLastClickTimePopup = SystemClock.elapsedRealtime();

                if(AppSocket.mSocket!=null && AppSocket.mSocket.connected()) {

                    // Blank comments are ignored without a message; the untrimmed text is passed
                    // on and trimmed in sendComment.
                    if (!etCommentText.getText().toString().trim().isEmpty()) {
                        sendComment(etCommentText.getText().toString());

                    }
                }else{
                    ToastUtil.getInstance().showToast(getActivity(),getString(R.string.Check_network_connection));
                }

                break;
            case R.id.tvAddTagButton:

                if(SystemClock.elapsedRealtime() - mLastClickTimePopup < 800){
                    return;
                }
                mLastClickTimePopup = SystemClock.elapsedRealtime();

                // Here the trimmed tag must be longer than 2 characters before the connection is
                // checked.
                if(tvAddTag.getText().toString().trim().length()>2) {
                    if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                        emitAndaddTag(tvAddTag.getText().toString());
                    } else {
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));

                    }
                }else{
                    ToastUtil.getInstance().showToast(getActivity()," Please enter tag for atleast 3 characters");

                }

                break;


        }
    }

    /**
     * Emits the trimmed comment for this folder and, on a successful ack, shows it, stores it in
     * the table and starts a refresh chain if none is running.
     */
    private void sendComment(final String comment) {
        try {
            // The same six-digit millisecond pattern as addComment, passed through Helper to get
            // the stored display time.
            final String newDate= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(System.currentTimeMillis());
            final String displayDate= Helper.getInstance().localDateToIndiaDate(newDate);
            final JSONObject jsonObject=new JSONObject();
            final JSONObject commentobjet=new JSONObject();
            commentobjet.put("comment",comment.trim());
            commentobjet.put("time",displayDate);
            jsonObject.put("comment",comment.trim());
            jsonObject.put("folder_id",folderModel.getFolderId());
            jsonObject.put("user_id",AppSocket.loginUserID);

            // The field is cleared before the emit, whatever the ack later says.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    etCommentText.getText().clear();
                }
            });

            AppSocket.mSocket.emit("mydeck_add_folder_comment", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        if (args[0] != null) {
                            JSONObject object = (JSONObject) args[0];

                            if (object.optBoolean("success")) {

                                // The timestamps are added to the payload only after the ack.
                                jsonObject.put("created_at", displayDate);
                                jsonObject.put("updated_at", displayDate);

                                final CommentModel model=new CommentModel();
                                model.setCommentdata(comment);
                                model.setCreatedAt(Helper.getInstance().indiaTimeTolocalTime(displayDate));
                                model.setUserid(AppSocket.loginUserID);
                                model.setMessageID(String.valueOf(folderModel.getFolderId()));
                                model.setName("Myself");

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The model joins the list on the main looper, before the
                                        // adapter is created over it or handed the item.
                                        models.add(model);
                                        etCommentText.getText().clear();
                                        ivNodata.setVisibility(View.GONE);
                                        tvNoNotes.setVisibility(View.GONE);
                                        if (fileCommentAdapter == null) {
                                            fileCommentAdapter = new FileCommentAdapter(getActivity(), models);
                                            rcvCommentList.setAdapter(fileCommentAdapter);
                                        } else {
                                            fileCommentAdapter.addItem(model);
                                            fileCommentAdapter.notifyDataSetChanged();
                                            rcvCommentList.scrollToPosition(models.size()-1);
                                        }
                                    }
                                });

                                // Replaces the plain comment text in the payload with the object
                                // holding the comment and its time.
                                jsonObject.put("comment", commentobjet);
                                jsonObject.put("updated_at", displayDate);

                                // Stores the ids and comment text returned in the ack, with the
                                // locally computed display time, rather than the values that were
                                // sent.
                                conversationTable.addFolderComment(object.optInt("comment_id"),object.optInt("user_id"),
                                        object.optInt("folder_id")
                                        ,object.optString("comment"),
                                        displayDate);

                                if (!updateTheAdapterCalled)
                                    updateAdapter();


                            }else if (object != null) {
                                showToast(object.optString("message"));

                            } else {
                                showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
