/*
 * Shows and edits the comments and tags of one file, in one of two modes picked by the "isMyDeck"
 * argument: a FileModel keyed by file id, or a GalleryModel keyed by message id. The views are
 * built once, either in onCreateView or in setUserVisibleHint, whichever runs first; existing
 * comments and tags are then read from ConversationTable into the RecyclerView and the FlowLayout.
 * New comments and tags are emitted over the shared socket, and only when the server's ack reports
 * success are they added on screen and written to the database. Events pushed from elsewhere reach
 * this fragment through uiHandler, which is published in HandlerHolder.fileDeckCommentHandler and
 * filtered by mode and id. The models list and the tagsdata array are shared by every path, and a
 * self-repeating 60-second task on handler re-notifies the adapter.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.CustomView.FlowLayout;
import com.torviro.troopim.FileDeck.Adapter.FileCommentAdapter;
import com.torviro.troopim.FileDeck.FileInfoActivity;
import com.torviro.troopim.FileDeck.Model.CommentModel;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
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
 * Acts as the click listener for the send button and the add-tag button; initviews registers both.
 */
public class FileCommentFragment extends Fragment implements View.OnClickListener {

    /**
     * Non-null once the layout is inflated and initviews has run. Both onCreateView and
     * setUserVisibleHint check it, so setup runs once, whichever of them comes first.
     */
    View rootView;
    RecyclerView rcvCommentList;
    ImageView ivSendMessage,ivNodata;
    LinearLayoutManager linearLayoutManager;
    EditText tvAddTag,etCommentText;
    FlowLayout flowlayout;
    FileCommentAdapter fileCommentAdapter;
    FileModel fileModel;
    ScrollView scrollView;
    RelativeLayout rlBottomView,rlParentView;
    TextView tvNoNotes;
    TextView tvAddTagButton;
    /**
     * True selects fileModel, file_id fields and the "mydeck_" events; false selects galleryModel,
     * message_id fields and the "filedeck_" events. Only the model that matches the mode is
     * assigned.
     */
    boolean isMyDeck =false;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. msg.what picks the action and msg.obj must be a JSONObject. The
     * Values.FileDeck cases act only in gallery mode when "message_id" matches; 2010 to 2012 act
     * only in my-deck mode when "file_id" matches.
     */
    Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Values.FileDeck.NEWTAG:
                {/** add tags to a gallery message*/
                    JSONObject obj = (JSONObject) msg.obj;
                    // The mode check comes before galleryModel is read, so galleryModel is only
                    // dereferenced in gallery mode, where it is set. "tags" holds a JSON array as
                    // text and is parsed before each element becomes a tag view.
                    if(obj!=null&&!isMyDeck&&obj.optString("message_id").equals(galleryModel.getMessageID())) {
                        JSONArray array = Helper.stringToJsonArray(obj.optString("tags"));
                        if(array!=null&&array.length()>0){
                            for (int i=0;i<array.length();i++){
                                try {
                                    addTagView(array.get(i).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                }
                case Values.FileDeck.REMOVETAG:
                {/** remove a tag from a gallery message*/
                    JSONObject obj = (JSONObject) msg.obj;
                    if(obj!=null&&!isMyDeck&&obj.optString("message_id").equals(galleryModel.getMessageID())) {
                        if (flowlayout != null && flowlayout.getChildCount() > 0) {
                            for (int i = 0; i < flowlayout.getChildCount(); i++) {
                                View view = flowlayout.getChildAt(i);
                                // A view's tag may carry surrounding double quotes, so leading and
                                // trailing quotes are stripped before comparing with "tag". The
                                // loop stops after the first match, so duplicate views are removed
                                // one per event.
                                if (view.getTag() != null && view.getTag().toString().replaceAll("^\"+|\"+$", "").equals(obj.optString("tag"))) {
                                    flowlayout.removeView(view);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                case Values.FileDeck.NEWCOMMENT:
                {/** add comment to a gallery message*/
                    JSONObject obj = (JSONObject) msg.obj;
                    if(obj!=null&&!isMyDeck&&obj.optString("message_id").equals(galleryModel.getMessageID())) {
                        addComment(obj);
                    }
                    break;
                }
                // Same as NEWCOMMENT but for my-deck mode. The file id is compared as a string,
                // e.g. id 42 must arrive as "42".
                case 2010: {/** add comment*/
                    JSONObject obj = (JSONObject) msg.obj;
                    if(obj!=null&&isMyDeck&&obj.optString("file_id").equals(String.valueOf(fileModel.getFileId()))) {
                        addComment(obj);
                    }
                    break;
                }
                // Adds pushed tags to a my-deck file, parsing "tags" in the same way as the
                // gallery case.
                case 2011:
                {
                    JSONObject obj = (JSONObject) msg.obj;
                    if(obj!=null&&isMyDeck&&obj.optString("file_id").equals(String.valueOf(fileModel.getFileId()))) {
                        JSONArray array = Helper.stringToJsonArray(obj.optString("tags"));
                        if(array!=null&&array.length()>0){
                            for (int i=0;i<array.length();i++){
                                try {
                                    addTagView(array.get(i).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                }
                // Removes a pushed tag from a my-deck file, matching views the same quote-stripped
                // way as REMOVETAG.
                case 2012:
                {
                    JSONObject obj = (JSONObject) msg.obj;
                    if(obj!=null&&isMyDeck&&obj.optString("file_id").equals(String.valueOf(fileModel.getFileId()))) {
                        if (flowlayout != null && flowlayout.getChildCount() > 0) {
                            for (int i = 0; i < flowlayout.getChildCount(); i++) {
                                View view = flowlayout.getChildAt(i);
                                if (view.getTag() != null && view.getTag().toString().replaceAll("^\"+|\"+$", "").equals(obj.optString("tag"))) {
                                    flowlayout.removeView(view);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

            }
        }
    };
    /**
     * Parent height in pixels, measured once on the first layout pass in setHeight.
     */
    int height = 0;
    /**
     * Backs the comment adapter. getTheCommentData replaces it with the database result;
     * addComment and sendComment append to it.
     */
    List<CommentModel> models = new ArrayList<>();
    ConversationTable conversationTable;
    /**
     * Set once getTheCommentData has found comments and started the refresh loop. While it is
     * false, addComment and sendComment start the loop themselves.
     */
    boolean updateTheAdapterCalled = false;
    /**
     * Holds the raw text of every tag passed through addTagView, in the order added. Tag removal
     * deletes its entry by index.
     */
    JSONArray tagsdata = new JSONArray();
    GalleryModel galleryModel;
    boolean isVisible =false;
    /**
     * True after a load that found comments; setUserVisibleHint reloads whenever it is false.
     */
    boolean settheViews =false;
    /**
     * Runs the 60-second refresh. Setting it to null in onDestroyView or onDestroy stops
     * updateAdapter from rescheduling; onCreateView creates a new one.
     */
    Handler handler =new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Refreshes the shared static socket from the application before any emit can happen.
        AppSocket.mSocket = ((AppSocket)getActivity().getApplication()).getSocketOn();

        // When setUserVisibleHint has already inflated the layout, this block is skipped and the
        // existing view is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.filecomment_layout,container,false);
            if(conversationTable ==null) {
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            if(handler==null){
                handler = new Handler();
            }
            HandlerHolder.fileDeckCommentHandler =uiHandler;
            // The arguments must contain "isMyDeck" and an "object" of the matching serializable
            // type, or the cast fails.
            isMyDeck = getArguments().getBoolean("isMyDeck");
            if(isMyDeck){
                fileModel = (FileModel) getArguments().getSerializable("object");
            }else{
                galleryModel = (GalleryModel) getArguments().getSerializable("object");
            }
            initviews();
        }
        // Reached when the view comes back after onDestroyView cleared handler; the refresh loop
        // is restarted if comments are already loaded.
        if(handler==null){
            handler = new Handler();
            if(models!=null&&models.size()>0){
                updateAdapter();
            }
        }
        // Set again here because onDestroyView clears it.
        HandlerHolder.fileDeckCommentHandler =uiHandler;
        return rootView;
    }

    /**
     * Builds a local CommentModel for a pushed comment. The time is the device's current time, not
     * a value from the payload; it is converted with localDateToIndiaDate and back with
     * indiaTimeTolocalTime. The author is the login user, named "Myself".
     */
    private void addComment(JSONObject obj){

        // S is the millisecond count, zero-padded to the pattern width, so 45 ms prints as
        // "000045".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        String formattedDate = simpleDateFormat.format(System.currentTimeMillis());
        formattedDate = Helper.getInstance().localDateToIndiaDate(formattedDate);
        CommentModel model = new CommentModel();
        if(isMyDeck) {
            model.setCommentdata(obj.optString("comment"));
        }else{
            // In gallery mode the payload nests the text: {"comment":{"comment":"..."}}. In
            // my-deck mode "comment" is the text itself.
            model.setCommentdata(obj.optJSONObject("comment").optString("comment"));
        }
        model.setCreatedAt(Helper.getInstance().indiaTimeTolocalTime(formattedDate));
        model.setUserid(AppSocket.loginUserID);
        model.setMessageID(isMyDeck?String.valueOf(fileModel.getFileId()):galleryModel.getMessageID());
        model.setName("Myself");
        // The list changes on the calling thread, before the posted block notifies the adapter.
        models.add(model);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(ivNodata!=null&&ivNodata.getVisibility()==View.VISIBLE) {
                    ivNodata.setVisibility(View.GONE);
                }
                if(tvNoNotes!=null&&tvNoNotes.getVisibility()==View.VISIBLE) {
                    tvNoNotes.setVisibility(View.GONE);
                }
                // The first comment creates the adapter over models; later ones go through
                // addItem.
                if(fileCommentAdapter==null) {
                    fileCommentAdapter = new FileCommentAdapter(getActivity(), models);
                    rcvCommentList.setAdapter(fileCommentAdapter);
                }else{
                    fileCommentAdapter.addItem(model);
                    fileCommentAdapter.notifyDataSetChanged();
                    // Scrolls to the last index, e.g. position 4 with 5 comments.
                    rcvCommentList.scrollToPosition(models.size()-1);
                }
            }
        });
        // Starts the 60-second refresh if no load has started it yet.
        if(!updateTheAdapterCalled) {
            updateAdapter();
        }
    }

    /**
     * Requires rootView, conversationTable and the mode's model to be set. Looks up views, wires
     * listeners, schedules the scroll view sizing, then fills the FlowLayout with stored tags.
     */
    private void initviews() {
        linearLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        flowlayout = (FlowLayout)rootView.findViewById(R.id.flowlayout);
        rcvCommentList = (RecyclerView)rootView.findViewById(R.id.rcvCommentList);
        rcvCommentList.setLayoutManager(linearLayoutManager);
        etCommentText =(EditText)rootView.findViewById(R.id.etCommentText);
        ivSendMessage = (ImageView)rootView.findViewById(R.id.ivSendMessage);
        ivSendMessage.setOnClickListener(this);
        tvAddTag = (EditText)rootView.findViewById(R.id.tvAddTag);
        ivNodata = (ImageView)rootView.findViewById(R.id.ivNodata);
        rlBottomView = (RelativeLayout)rootView.findViewById(R.id.rlBottomView);
        scrollView =(ScrollView)rootView.findViewById(R.id.scrollView);
        rlParentView = (RelativeLayout)rootView.findViewById(R.id.rlParentView);
        tvNoNotes = (TextView)rootView.findViewById(R.id.tvNoNotes);
        tvAddTagButton =(TextView)rootView.findViewById(R.id.tvAddTagButton);
        tvAddTagButton.setOnClickListener(this);
        setHeight();
        tvAddTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A tag is sent on Done only if it has more than two characters after trimming and
                // the socket is connected. Blank input does nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!tvAddTag.getText().toString().trim().isEmpty()){
                        if(tvAddTag.getText().toString().trim().length()>2) {
                            if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                                emitAndaddTag(tvAddTag.getText().toString());
                            }else{
                                ToastUtil.getInstance().showToast(getActivity(),getString(R.string.Check_network_connection));
                            }
                        }else{
                            ToastUtil.getInstance().showToast(getActivity()," max 3 character for tag ");
                        }
                    }
                }
                // Returning false lets the editor's default Done handling still run.
                return false;
            }
        });
        etCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Resizes the bottom bar on every edit, from the EditText's current line count.
                setTheMessageBoxSize(etCommentText.getLineCount());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addTheFlowLayoutViews();
    }

    /**
     * rlParentView reports a height of 0 until it is laid out, so the listener waits for the first
     * layout pass and then removes itself. The scroll view gets 20% of the parent height, e.g.
     * 1500 px gives 300 px.
     */
    private void setHeight() {
        rlParentView.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        height = rlParentView.getHeight();
                        rlParentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams layoutParams=scrollView.getLayoutParams();
                        layoutParams.height= (int) (height*0.2);
                        scrollView.setLayoutParams(layoutParams);
                    }
                });
    }

    /**
     * Shared by both buttons: a click within 800 ms of the last accepted click on either one is
     * ignored.
     */
    public long mLastClickTimePopup = 0;
    /**
     * Sends new tags for this file. On a success ack it adds one view per tag, clears the input
     * and writes the tags to the database; on failure it shows the server's message.
     */
    private void emitAndaddTag(String s) {
        try {
            if (tagsdata!=null&&tagsdata.length()>0){
                for (int i=0;i<tagsdata.length();i++){
                    // The whole trimmed input is compared with each stored entry, so it is
                    // rejected only when it equals one entry exactly.
                    if(tagsdata.get(i).toString().trim().equals(s.trim())){
                        ToastUtil.getInstance().showToast(getActivity(),"Tag already exists");
                        return;
                    }
                }
            }
            JSONArray array = new JSONArray();
            // Pieces are kept untrimmed, e.g. "red, blue" gives "red" and " blue". String.split
            // drops trailing empty pieces but keeps middle ones, which addTagView then skips as
            // blank.
            if(s.contains(",")){
                String [] temp = s.split(",");
                if(temp.length>0){
                    for (int i=0;i<temp.length;i++){
                       array.put(temp[i]);
                    }
                }
            }else{
                array.put(s);
            }
            JSONObject jsonObject = new JSONObject();
            // "tags" is sent as the array's JSON text, not as a nested array.
            jsonObject.put("tags", array.toString());
            if(!isMyDeck) {
                jsonObject.put("message_id", galleryModel.getMessageID());
            }else{
                jsonObject.put("file_id", fileModel.getFileId());
            }
            String event = isMyDeck?"mydeck_add_file_tag":"filedeck_add_tag";
            // UI work in the ack is posted to the main looper, while the database write runs
            // directly on the callback's thread.
            AppSocket.mSocket.emit(event, jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    if(args[0]!=null){
                        JSONObject obj =(JSONObject) args[0];
                        if(obj.optBoolean("success")){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // One tag view for each tag of the split array, as the
                                    // cache below is updated from it.
                                    for (int i = 0; i < array.length(); i++) {
                                        addTagView(array.optString(i));
                                    }
                                    tvAddTag.getText().clear();
                                }
                            });
                            if(isMyDeck){
                                conversationTable.addorupdateTheMydeckTag(fileModel.getFileId(),array);
                            }else{
                                conversationTable.addOrUpdateTag(array,galleryModel.getMessageID(),AppSocket.loginUserID);
                            }
                        }else{
                            if(obj!=null){
                                // On failure the server's "message" field is shown, which is an
                                // empty string if the field is absent.
                                showToast(obj.optString("message"));
                            }else{
                                showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                            }
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main looper so ack callbacks can call it from any thread.
     */
    public void showToast(String message)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                ToastUtil.getInstance().showToast(getActivity(),message);
            }
        });
    }

    /**
     * s is the tag's displayed text, trimmed; position is its index in tagsdata; view is its
     * FlowLayout child. On a success ack the tag is removed from the database first, then from
     * tagsdata and the layout on the main thread. In my-deck mode, mydeckFolderFiles also gets
     * what 2007 with the request payload.
     */
    private void emitAndRemoveTag(String s, int position, View view) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tag", s.trim());
            if(isMyDeck) {
                jsonObject.put("file_id", fileModel.getFileId());
            }else{
                jsonObject.put("message_id", galleryModel.getMessageID());
            }
            String event = isMyDeck? "mydeck_remove_file_tag":"filedeck_remove_tag";
            AppSocket.mSocket.emit(event, jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    if(args[0]!=null){
                        JSONObject obj = (JSONObject) args[0];
                        if(obj!=null&&obj.optBoolean("success")){
                            if(isMyDeck){
                                // Square brackets are removed before the database call, e.g.
                                // "[red]" becomes "red".
                                conversationTable.removeMyDecFileTags(s.replace("[","").replace("]",""), fileModel.getFileId());
                            }else{
                                conversationTable.removeTags(s.replace("[","").replace("]",""),galleryModel.getMessageID(), AppSocket.loginUserID);
                            }
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The index was found at click time, so the entry is removed
                                    // by position, not by value.
                                    tagsdata.remove(position);
                                    tvAddTag.getText().clear();
                                    flowlayout.removeView(view);
                                }
                            });
                            if(isMyDeck){
                                if(HandlerHolder.mydeckFolderFiles!=null) {
                                    // Passes on the same payload that was sent, with "tag" and
                                    // "file_id".
                                    HandlerHolder.mydeckFolderFiles.obtainMessage(2007, jsonObject).sendToTarget();
                                }
                            }

                        }else{
                            if(obj!=null){
                                showToast(obj.optString("message"));
                            }else{
                                showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                            }
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picks one of three bar heights: one line uses signUpFieldSize, two lines
     * galleryDocLinkItemheight, three or more groupProfilePic. The cast requires rlBottomView's
     * parent to be a RelativeLayout; any exception is swallowed.
     */
    private void setTheMessageBoxSize(int lineCount) {
        try {
            if (lineCount > 2) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomView.getLayoutParams();
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.groupProfilePic);
                rlBottomView.setLayoutParams(layoutParams);
            } else if (lineCount > 1) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomView.getLayoutParams();
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.galleryDocLinkItemheight);
                rlBottomView.setLayoutParams(layoutParams);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlBottomView.getLayoutParams();
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.signUpFieldSize);
                rlBottomView.setLayoutParams(layoutParams);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reloads models from the database for the current mode. When comments exist, it hides the
     * empty-state views, marks the refresh as started and starts it. Otherwise it shows the
     * empty-state views and clears both flags, so the next visibility change loads again. An
     * existing adapter is not replaced.
     */
    private void getTheCommentData() {
        if(!isMyDeck) {
            models = conversationTable.getTheComments(galleryModel.getMessageID());
        }else{
            models = conversationTable.getUserFileComments(AppSocket.loginUserID,fileModel.getFileId());
        }
        if(models!=null&&models.size()>0){
            if(fileCommentAdapter==null) {
                fileCommentAdapter = new FileCommentAdapter(getActivity(), models);
                rcvCommentList.setAdapter(fileCommentAdapter);
            }
            ivNodata.setVisibility(View.GONE);
            tvNoNotes.setVisibility(View.GONE);
            updateTheAdapterCalled =true;
            updateAdapter();
            settheViews =true;
        }else{
            settheViews =false;
            updateTheAdapterCalled =false;
            tvNoNotes.setVisibility(View.VISIBLE);
            ivNodata.setVisibility(View.VISIBLE);
        }
    }

    private void addTheFlowLayoutViews() {
        try{
            // The database returns the tags as a single comma-separated string.
            String tags = isMyDeck?conversationTable.getTheMyDeckFileTags(fileModel.getFileId()):conversationTable.getTheTags(galleryModel.getMessageID());
            if(tags!=null) {
                if (tags.contains(",")) {
                    String[] array = tags.split(",");
                    for (int i = 0; i < array.length; i++) {
                        // Blank pieces and the literal text "null" are skipped. A string with no
                        // comma goes straight to addTagView, which applies the same filter.
                        if(array[i]!=null&&!array[i].trim().isEmpty()&&!array[i].trim().equals("null")) {
                            addTagView(array[i]);
                        }
                    }
                } else {
                    addTagView(tags);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This visibility callback can arrive before onCreateView, so it inflates the layout itself,
     * with no parent, using FileInfoActivity's static context. It then decides whether to reload
     * comments and closes the keyboard.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible =isVisibleToUser;
        if (rootView == null) {
            FileInfoActivity fileInfoActivity = (FileInfoActivity) getActivity();
            LayoutInflater layoutInflater = (LayoutInflater) FileInfoActivity.context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rootView = layoutInflater.inflate(R.layout.filecomment_layout, null,false);
            if(conversationTable ==null) {
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            if(handler==null){
                handler = new Handler();
            }
            HandlerHolder.fileDeckCommentHandler =uiHandler;
            isMyDeck = getArguments().getBoolean("isMyDeck");
            if(!isMyDeck){
                galleryModel = (GalleryModel) getArguments().getSerializable("object");
            }else{
                fileModel = (FileModel) getArguments().getSerializable("object");
            }
            initviews();
        }
        // Comments are reloaded when none are held, or when some are held but the last load left
        // settheViews false.
        if(models==null||models.size()==0){
            getTheCommentData();
        }else{
            if(!settheViews) {
                getTheCommentData();
            }
        }
        if (getActivity() != null) {
            Helper.getInstance().closeKeyBoard(getActivity(),rootView);
        }
    }

    /**
     * Drops the refresh handler and stops routing pushed events here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler = null;
        HandlerHolder.fileDeckCommentHandler = null;
    }

    /**
     * Removing all callbacks and messages ends the 60-second loop. The handler is set to null so
     * onCreateView builds a new one, and uiHandler is unpublished so pushed events are ignored
     * until the view returns.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
        handler =null;
        hideKeyboard();
        HandlerHolder.fileDeckCommentHandler = null;
    }

    /**
     * Forces the window's soft input state to hidden and hides the keyboard of the focused view.
     * Any exception, e.g. when the activity is gone, is swallowed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null && inputManager.isActive()) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (getActivity().getCurrentFocus() != null) {
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignores null, blank and "null" text. Everything else is posted to the main looper, so any
     * thread can call it. The raw text goes into tagsdata and onto the view's tag; the label shows
     * it with quotes stripped.
     */
    private void addTagView(final String text) {
        if(text!=null&&!text.trim().isEmpty()&&!text.trim().equals("null")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    tagsdata.put(text);
                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.tag_item, null);
                    final TextView textView = (TextView) view.findViewById(R.id.tvTagName);
                    // Three spaces of padding on each side, e.g. "\"red\"" shows as "   red   ".
                    textView.setText("   " + text.replaceAll("^\"+|\"+$", "") + "   ");
                    view.setTag(text);
                    int height = dip2px(getActivity(), 40f);
                    ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
                    margin.setMargins(dip2px(getActivity(), 5f), 0, dip2px(getActivity(), 5f), 0);
                    // Tapping the label starts removal. It finds the first tagsdata entry that,
                    // with all quotes removed and trimmed, equals the trimmed label, and passes
                    // that entry's index to emitAndRemoveTag.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppSocket.mSocket == null || !AppSocket.mSocket.connected()) {
                                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                                return;
                            }
                            if (tagsdata != null && tagsdata.length() > 0) {
                                for (int i = 0; i < tagsdata.length(); i++) {
                                    try {
                                        // Trimming the label drops the padding spaces added above,
                                        // so it matches the stored text.
                                        if (tagsdata.get(i).toString().replaceAll("\"", "").trim().equals(textView.getText().toString().trim())) {
                                            emitAndRemoveTag(textView.getText().toString().trim(), i, view);
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    ImageView ivClose = (ImageView) view.findViewById(R.id.ivClose);
                    // The close icon repeats the label's removal logic exactly.
                    ivClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (AppSocket.mSocket == null || !AppSocket.mSocket.connected()) {
                                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                                return;
                            }
                            if (tagsdata != null && tagsdata.length() > 0) {
                                for (int i = 0; i < tagsdata.length(); i++) {
                                    try {
                                        if (tagsdata.get(i).toString().replaceAll("\"", "").trim().equals(textView.getText().toString().trim())) {
                                            emitAndRemoveTag(textView.getText().toString().trim(), i, view);
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    // Views are appended in the same order as tagsdata entries.
                    flowlayout.addView(view, margin);
                }
            });
        }
    }

    /**
     * Multiplies dp by screen density and adds 0.5 so the cast rounds to the nearest pixel, e.g. 5
     * dp at density 2.75 gives 13.75 + 0.5 = 14.25, so 14 px.
     */
    public static int dip2px(Context context, float dipValue){
        float scale= context.getResources().getDisplayMetrics().density;
        return (int)(dipValue*scale+0.5f);
    }

    /**
     * The inverse rounding, e.g. 110 px at density 2.75 gives 40 + 0.5, so 40 dp.
     */
    public static int px2dip(Context context, float pxValue){
        final float scale= context.getResources().getDisplayMetrics().density;
        return (int)(pxValue/scale+0.5f);
    }

    /**
     * Notifies the adapter after 60 s, then reschedules the same Runnable every 60 s while models
     * is non-empty and handler is non-null. Each call starts its own chain, which is why callers
     * check updateTheAdapterCalled.
     */
    public void updateAdapter(){
        if(handler!=null){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (models != null && models.size() > 0) {
                        fileCommentAdapter.notifyDataSetChanged();
                        if(handler!=null){
                            handler.postDelayed(this, (60000));
                        }
                    }
                }
            }, (60000));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ivSendMessage:
                // Debounce shared with the add-tag button through mLastClickTimePopup.
                if (SystemClock.elapsedRealtime() - mLastClickTimePopup < 800){
                    return;
                }
                mLastClickTimePopup = SystemClock.elapsedRealtime();
                if (AppSocket.mSocket == null || !AppSocket.mSocket.connected()) {
                    ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                    return;
                }
                // Blank comments are ignored. The text is passed untrimmed: sendComment trims it
                // for the payload but keeps it as typed for the local model.
                if(!etCommentText.getText().toString().trim().isEmpty()){
                    sendComment(etCommentText.getText().toString());
                }
            break;
            case R.id.tvAddTagButton:
                if (SystemClock.elapsedRealtime() - mLastClickTimePopup < 800){
                    return;
                }
                mLastClickTimePopup = SystemClock.elapsedRealtime();
                // More than two trimmed characters, i.e. at least three.
                if (tvAddTag.getText().toString().trim().length()>2){
                    if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                        emitAndaddTag(tvAddTag.getText().toString());
                    }else{
                        ToastUtil.getInstance().showToast(getActivity(),getString(R.string.Check_network_connection));
                    }
                }else{
                    ToastUtil.getInstance().showToast(getActivity()," Please enter tag for atleast 3 characters");
                }
                break;
        }
    }

    /**
     * Builds the payload for the current mode and clears the input before the emit. On a success
     * ack it appends a local "Myself" comment on the main thread and stores the comment in the
     * database. On failure it shows the server's message.
     */
    private void sendComment(String s) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String formattedDate = simpleDateFormat.format(System.currentTimeMillis());
            // The same India-converted time goes into the gallery comment object and, after
            // success, into created_at and updated_at.
            formattedDate = Helper.getInstance().localDateToIndiaDate(formattedDate);
            final JSONObject jsonObject = new JSONObject();
            JSONObject commentObject = new JSONObject();
            if (isMyDeck) {
                jsonObject.put("comment", s.trim());
                jsonObject.put("file_id", fileModel.getFileId());
                jsonObject.put("user_id", AppSocket.loginUserID);
            } else {
                commentObject.put("comment", s.trim());
                // commentObject is only filled in gallery mode, and only the gallery database
                // write uses it.
                commentObject.put("time", formattedDate);

                jsonObject.put("comment", s.trim());
                jsonObject.put("message_id", galleryModel.getMessageID());
                jsonObject.put("user_id", AppSocket.loginUserID);
            }

            // The box is cleared straight away, even if the emit later fails; a success clears it
            // again.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    etCommentText.getText().clear();
                }
            });
            final String finalFormattedDate = formattedDate;
            String event = isMyDeck ? "mydeck_add_file_comment" : "filedeck_add_comment";
            AppSocket.mSocket.emit(event, jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        if (args[0] != null) {
                            JSONObject obj = (JSONObject) args[0];
                            if (obj.optBoolean("success")) {
                                // Timestamps are added to the payload only after the server
                                // accepts the comment, before it is stored.
                                jsonObject.put("created_at", finalFormattedDate);
                                jsonObject.put("updated_at", finalFormattedDate);
                                CommentModel model = new CommentModel();
                                model.setCommentdata(s);
                                model.setCreatedAt(Helper.getInstance().indiaTimeTolocalTime(finalFormattedDate));
                                model.setUserid(AppSocket.loginUserID);
                                model.setMessageID(isMyDeck?String.valueOf(fileModel.getFileId()):galleryModel.getMessageID());
                                model.setName("Myself");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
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
                                            rcvCommentList.scrollToPosition(models.size() - 1);
                                        }
                                    }
                                });
                                // Replaces the flat "comment" string with the nested
                                // {"comment","time"} object, the same shape addComment reads in
                                // gallery mode.
                                jsonObject.put("comment", commentObject);
                                jsonObject.put("updated_at", finalFormattedDate);
                                if (!isMyDeck) {
                                    conversationTable.addTheCommentToDB(jsonObject);
                                } else {
                                    // The my-deck row takes comment_id, file_id, comment and time
                                    // from the server's ack, and the user id from the request.
                                    conversationTable.addFileComment(obj.optInt("comment_id"), jsonObject.optInt("user_id"), obj.optInt("file_id"), obj.optString("comment"), obj.optString("time"));
                                }
                                // Starts the refresh loop if the first comment was added after an
                                // empty load.
                                if (!updateTheAdapterCalled) {
                                    updateAdapter();
                                }
                            } else {
                                if (obj != null) {
                                    showToast(obj.optString("message"));
                                } else {
                                    showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                }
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
