/*
 * Shows the details of one file and lets the user rename it. The details are a preview, name,
 * size, type, creation time, a local/sent/received label and, for shared files, sender and
 * recipient avatars. onCreateView reads the "isMyDeck" flag and a serialized object from the
 * arguments into either fileModel or galleryModel, then initView binds views and setTheData fills
 * them; every later branch picks its source from that same flag. A rename runs from the edit icon
 * through dialogForgroupName, validateName and updateFileName, which emits a socket event and, on
 * a successful ack, updates the local table, forwards the name to
 * HandlerHolder.filedeckInfoHanlder and sets the title. Rename notifications from elsewhere arrive
 * through uiHandler, published in HandlerHolder.fileinfoHandler while the view exists.
 */
package com.torviro.troopim.FileDeck.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONObject;

public class FileInfoFragment extends Fragment implements View.OnClickListener{
    ImageView ivFilePreview;
    ImageView ivFromUserPic,iv_orange_from,tvToUserPic,ivorange_to,ivVideoButton;
    TextView tvFromNouser_pic,tvToNoser_pic,tvFromName,tvToName,tvFileType,tvFileCreate,
            tvFileSize,tvLocal,tvFilename;
    LinearLayout llFromToView;
    /**
     * Filled only when isMyDeck is false; fileModel is filled only when it is true, so the other
     * one stays null and each access is guarded by the flag.
     */
    GalleryModel galleryModel;
    FileModel fileModel;
    boolean isMyDeck=false;

    UsersTable usersTable;
    ConversationTable conversationTable;
    /**
     * Name shown in tvFilename; set by setTheData, then replaced by rename messages in uiHandler
     * and by the rename ack.
     */
    String fileName="";
    /**
     * Filled only for my-deck files; updateFileName appends it after a dot to the edited name
     * before sending it.
     */
    String extention="";

    Socket mSocket;
    /**
     * The most recent rename dialog; kept as a field so uiHandler and validateName can dismiss it.
     */
    Dialog dialog;
    /**
     * Text field of the rename dialog; validateName reads it, so it must be set by
     * dialogForgroupName first.
     */
    EditText newGroupName;
    ImageView ivfilename_edit;



    /**
     * Receives rename notifications sent through HandlerHolder.fileinfoHandler. Each case acts
     * only when the payload names the file this fragment shows, then posts the dialog dismissal
     * and title update to the main looper. The no-argument Handler constructor binds to the looper
     * of the thread that creates the fragment.
     */
    Handler uiHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Shared-file rename: matched on "message_id" against galleryModel, new name read
                // from "filename".
                case Values.RecentList.UPDATE_FILE_NAME:
                    if(msg.obj!=null){
                        JSONObject jsonObject= (JSONObject) msg.obj;
                        // On my-deck files galleryModel is null, so this check keeps it from being
                        // dereferenced.
                        if(!isMyDeck){
                            if(jsonObject != null && jsonObject.optString("message_id").equals(galleryModel.getMessageID())){
                                fileName = jsonObject.optString("filename");
                                new Handler(Looper.getMainLooper())
                                        .post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                                tvFilename.setText(fileName);
                                            }
                                        });
                            }
                        }


                    }
                    break;
                // My-deck rename: matched on "file_id" against fileModel, new name read from
                // "file_name"; these are the keys updateFileName forwards with the same what
                // value.
                case 2008:
                    if(msg.obj!=null){
                        JSONObject jsonObject= (JSONObject) msg.obj;
                        // optInt yields 0 when "file_id" is missing, so such a payload only
                        // matches a file whose id is 0.
                        if(jsonObject!=null&&jsonObject.optInt("file_id")==fileModel.getFileId()){
                            fileName = jsonObject.optString("file_name");
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            tvFilename.setText(fileName);
                                        }
                                    });
                        }


                    }
                    break;
            }

        }
    };
    /**
     * Null until onCreateView runs; setUserVisibleHint uses it to tell whether the view exists
     * yet.
     */
    View rootView;
    /**
     * The arguments must hold "isMyDeck" and a Serializable "object" that is a FileModel when the
     * flag is true and a GalleryModel otherwise; the cast fails on any other type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.file_info_layout,container,false);
        if(usersTable==null){
            usersTable=UsersTable.getInstance(getActivity());
        }
        if(conversationTable==null){
            conversationTable=ConversationTable.getInstance(getActivity());
        }

        // Registers uiHandler so rename messages reach this fragment; onDestroyView clears the
        // field. A fragment created later overwrites the registration.
        HandlerHolder.fileinfoHandler =uiHandler;
        // The socket is fetched once here and reused by updateFileName for the rename event.
        AppSocket appSocket= (AppSocket) getActivity().getApplication();
        mSocket=appSocket.getSocketOn();
        Bundle bundle=getArguments();
        // getBoolean yields false when the key is absent, so a missing flag takes the shared-file
        // branch.
        isMyDeck=bundle.getBoolean("isMyDeck");
        if(isMyDeck){
            fileModel= (FileModel) getArguments().getSerializable("object");

            extention= fileModel.getFileExtention();
        }else{
            galleryModel=(GalleryModel) getArguments().getSerializable("object");
        }

        // Must run after the model fields are set, because setTheData reads them immediately.
        initView();
        return rootView;
    }

    /**
     * Hides the soft keyboard each time this page becomes visible, but only once its view has been
     * created.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (rootView != null) {
            if(isVisibleToUser){
                hideKeyboard();
            }
        }
    }

    /**
     * Forces the activity window's soft input mode to always hidden, then hides the keyboard from
     * the focused view if there is one. The mode stays set on the activity window afterwards. Any
     * exception, such as getActivity() returning null after detach, is printed and ignored.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if(getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void initView() {
        llFromToView=rootView.findViewById(R.id.llFromToView);
        // The sender/recipient row is shown only for shared files; my-deck files have no
        // counterpart.
        llFromToView.setVisibility(isMyDeck?View.GONE:View.VISIBLE);
        tvFromNouser_pic=rootView.findViewById(R.id.tvFromNouser_pic);
        ivFilePreview=rootView.findViewById(R.id.ivFilePreview);
        tvFromName=rootView.findViewById(R.id.tvFromName);
        tvToNoser_pic=rootView.findViewById(R.id.tvToNoser_pic);
        tvToName=rootView.findViewById(R.id.tvToName);
        tvFileType=rootView.findViewById(R.id.tvFileType);
        tvFileCreate=rootView.findViewById(R.id.tvFileCreate);
        tvFileSize=rootView.findViewById(R.id.tvFileSize);
        tvLocal=rootView.findViewById(R.id.tvLocal);
        ivFromUserPic=rootView.findViewById(R.id.ivFromUserPic);
        iv_orange_from=rootView.findViewById(R.id.iv_orange_from);
        tvToUserPic=rootView.findViewById(R.id.tvToUserPic);
        ivorange_to=rootView.findViewById(R.id.ivorange_to);
        ivVideoButton=rootView.findViewById(R.id.ivVideoButton);

        ivfilename_edit=rootView.findViewById(R.id.ivfilename_edit);
        tvFilename=rootView.findViewById(R.id.tvFilename);

        ivfilename_edit.setOnClickListener(this);
        // The rename icon is shown for both my-deck and shared files.
        ivfilename_edit.setVisibility(View.VISIBLE);
        setTheData();

    }

    private void setTheData() {
        if(!isMyDeck){
            // The sender profile is looked up by sender id; when no contact is found, the sender
            // views keep their layout defaults.
            Contact contact=usersTable.getProfile(galleryModel.getSenderid());
            if(contact!=null){
                // A picture value that is null, blank or the literal text "null" counts as
                // missing, and the initials from getTheFirstCharFromEachWord are shown in its
                // place.
                if(contact.getUserPic()==null||contact.getUserPic().trim().isEmpty()||contact.getUserPic().trim().equals("null")){
                    tvFromNouser_pic.setVisibility(View.VISIBLE);
                    ivFromUserPic.setVisibility(View.GONE);
                    tvFromNouser_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(contact.getName()));
                }else{
                    tvFromNouser_pic.setVisibility(View.GONE);
                    ivFromUserPic.setVisibility(View.VISIBLE);
                    String picPath = Helper.getInstance().getAttachmentPath(getActivity(), contact.getUserPic());
                    Glide.with(getActivity())
                            .load(picPath)
                            .error(ContextCompat.getDrawable(getActivity(), R.drawable.ic_no_user_pic))
                            .placeholder(ContextCompat.getDrawable(getActivity(), R.drawable.ic_no_user_pic))
                            .transform(new GlideRoundImageTransform(getActivity()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(ivFromUserPic);
                }

                iv_orange_from.setVisibility(contact.isOrangeMember()?View.VISIBLE:View.GONE);
                tvFromName.setText(contact.getName());
            }
            String userPic;
            String name;
            boolean isOrangeMember;
            // When getEntity() returns 2, the recipient's picture, name and orange flag come from
            // GroupsTable by receiver id; otherwise from the user profile, with all three empty
            // when no contact exists.
            if(galleryModel.getEntity()==2){
                GroupModel groupModel= GroupsTable.getInstance(getActivity()).getGroup(galleryModel.getReceiverid());
                userPic=groupModel.getPic();
                name=groupModel.getName();
                isOrangeMember=groupModel.getIsOrangeGroup();
            }else{
                Contact contact1=usersTable.getProfile(galleryModel.getReceiverid());

                userPic=contact1!=null?contact1.getUserPic():null;
                name=contact1!=null?contact1.getName():null;
                isOrangeMember=contact1!=null&&contact1.isOrangeMember();
            }
            // The recipient views are filled only if a picture or a name was found; with neither,
            // they keep their layout defaults.
            if(userPic!=null||name!=null){
                if(userPic==null||userPic.trim().isEmpty()||userPic.trim().equals("null")){
                    tvToNoser_pic.setVisibility(View.VISIBLE);
                    tvToUserPic.setVisibility(View.GONE);
                    tvToNoser_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(name));
                }else{
                    tvToNoser_pic.setVisibility(View.GONE);
                    tvToUserPic.setVisibility(View.VISIBLE);
                    String picPath = Helper.getInstance().getAttachmentPath(getActivity(),userPic);
                    Glide.with(getActivity())
                            .load(picPath)
                            .error(ContextCompat.getDrawable(getActivity(), R.drawable.ic_no_user_pic))
                            .placeholder(ContextCompat.getDrawable(getActivity(), R.drawable.ic_no_user_pic))
                            .transform(new GlideRoundImageTransform(getActivity()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(tvToUserPic);
                }
                tvToName.setText(name);

                ivorange_to.setVisibility(isOrangeMember?View.VISIBLE:View.GONE);
            }

        }
        // The size comes from fileSize for my-deck files or messageMemory for shared ones,
        // formatted by convertData.
        tvFileSize.setText(Helper.getInstance().convertData(isMyDeck?fileModel.getFileSize():galleryModel.getMessageMemory()));
        if(isMyDeck){

            // A stored name wins; otherwise the name is derived from the path, which must then be
            // non-null.
            if(fileModel.getFileName()!=null&&!fileModel.getFileName().trim().isEmpty()){
                fileName=fileModel.getFileName();
            }else{
                // Fallback: take the last path segment, replace every character other than
                // letters, digits, space and dot with an underscore, then drop the last extension.
                // Example: "/x/My-Report (v2).pdf" gives "My_Report _v2_.pdf", then "My_Report
                // _v2_".
                String path = fileModel.getFilePath();
                String[] strings = path.split("/");
                String fileNa= strings[strings.length-1];
                fileNa=fileNa.replaceAll("[^A-Za-z0-9 .]", "_");
                fileNa = fileNa.replaceAll("\"", "");

                String[] a = fileNa.split("/");
                String filename = a[a.length-1];
                // Only the text after the last dot is cut, so "archive.tar.gz" becomes
                // "archive.tar"; a name with no dot is kept whole.
                if(filename.lastIndexOf(".")>=0){
                    filename = filename.substring(0,filename.lastIndexOf("."));
                }

                fileName=filename;
            }

        }else{
            // An edited name wins; otherwise the same path derivation as for my-deck files runs on
            // galleryModel's path.
            if(galleryModel.getEditedFileName()!=null&&!galleryModel.getEditedFileName().trim().isEmpty()){
                fileName=galleryModel.getEditedFileName();
            }else{
                String path = galleryModel.getPath();
                String[] strings = path.split("/");
                String fileNa= strings[strings.length-1];
                fileNa=fileNa.replaceAll("[^A-Za-z0-9 .]", "_");
                fileNa = fileNa.replaceAll("\"", "");

                String[] a = fileNa.split("/");
                String filename = a[a.length-1];
                if(filename.lastIndexOf(".")>=0){
                    filename = filename.substring(0,filename.lastIndexOf("."));
                }

                fileName=filename;
            }
        }
        tvFilename.setText(fileName);
        // My-deck files show their stored extension; shared files take it from the path via
        // FileFormatHelper.
        tvFileType.setText(isMyDeck?fileModel.getFileExtention()
                :FileFormatHelper.getInstance().getFileExtentonFromPath(galleryModel.getPath()));
        tvFileCreate.setText(TimeHelper.getInstance().getFileSentDataTime(isMyDeck?fileModel.getCreatedAt()
                :galleryModel.getCreatedAt()));

        // The preview height is deviceHeight/2 minus deviceHeight/6 in integer division. For
        // example, 1920 gives 960 - 320 = 640, about a third of the screen. The params are applied
        // further down.
        ViewGroup.LayoutParams params= ivFilePreview.getLayoutParams();
        params.height=(AppSocket.deviceHeight/2)-(AppSocket.deviceHeight/6);

        // The sent icon is used for my-deck files and for shared files whose sender is
        // AppSocket.loginUserID; every other shared file gets the received icon.
        tvLocal.setCompoundDrawablesWithIntrinsicBounds((
                        isMyDeck?getResources():
                                galleryModel.getSenderid().equals(AppSocket.loginUserID)?getResources()
                                       : getResources())
                .getDrawable(isMyDeck?R.drawable.filedeck_ic_sent_file:
                        galleryModel.getSenderid().equals(AppSocket.loginUserID)?R.drawable.filedeck_ic_sent_file
                                : R.drawable.ic_filedeck_received_file), null, null, null);

        // The label follows the same three-way choice as the icon above.
        tvLocal.setText(isMyDeck?"Local ": galleryModel.getSenderid().equals(AppSocket.loginUserID)? " Sent ":" Received ");
        ivFilePreview.setScaleType(ImageView.ScaleType.CENTER);
        ivFilePreview.setLayoutParams(params);

        // Type 1 goes through loadNormalImage, type 2 shows the play button and a video thumbnail,
        // and any other type gets a static icon from getAttachmentIcon.
        int type=(isMyDeck?fileModel.getType():galleryModel.getType());
        boolean isDown=(isMyDeck?fileModel.isDownloaded():galleryModel.isDownloaded());
        String thepath=(isMyDeck?fileModel.getFilePath():galleryModel.getPath());

        // Images are loaded at size 500 with the download flag, the my-deck flag and the file id,
        // which is passed as 0 for shared files.
        if(type==1){
            ivVideoButton.setVisibility(View.GONE);
            if(FileFormatHelper.getInstance().isGif(thepath)){
                FileFormatHelper.getInstance().loadNormalImage(getActivity(),500,thepath,ivFilePreview,false
                        ,isDown,true,isMyDeck,(isMyDeck?fileModel.getFileId():0));
            }else{
                FileFormatHelper.getInstance().loadNormalImage(getActivity(),500,thepath,ivFilePreview,false
                        ,isDown,true,isMyDeck,(isMyDeck?fileModel.getFileId():0));
            }
        }else if(type==2){
            ivVideoButton.setVisibility(View.VISIBLE);
            if(!isDown){
                // not downloaded yet: show the .jpg thumbnail stored next to the video
                if(thepath!=null&&!thepath.isEmpty()&&!thepath.equals("null")){
                    // The full path is resolved by file id for my-deck files or by attachment path
                    // for shared ones, and its extension is swapped for ".jpg": ".../clip.mp4"
                    // becomes ".../clip.jpg". A resolved path with no dot would make substring
                    // throw.
                    String videoPath=isMyDeck
                            ? Helper.getInstance().getTheMyDeckFilePath(getActivity(),fileModel.getFileId())
                            : Helper.getInstance().getAttachmentPath(getActivity(),thepath);
                    thepath=videoPath.substring(0, videoPath.lastIndexOf(".")) + ".jpg";
                }

                // The thumbnail is decoded at 50x50, with the white video icon shown if loading
                // fails.
                Glide.with(getActivity())
                        .load(thepath)
                        .override(50, 50)
                        .error(ContextCompat.getDrawable(getActivity(), R.drawable.ic_attachment_video_white))
                        .into(ivFilePreview);
            }else{
                // A thumbnail bitmap is shown at once; Glide then loads the video path as a bitmap
                // and replaces it when ready.
                Bitmap bitmap=FileFormatHelper.getInstance().getTheBitmapTHumbnail(getActivity(),
                        Uri.parse(thepath),true);
                if(bitmap!=null){
                    // From Lollipop on, the placeholder is the image icon resource; below that, a
                    // VectorDrawableCompat of the video icon is built and passed in.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        ivFilePreview.setImageBitmap(bitmap);
                        Glide.with(getActivity())
                                .load(thepath)
                                .asBitmap()
                                .placeholder(R.drawable.ic_attachment_img_white)
                                .into(ivFilePreview);
                    }else{
                        VectorDrawableCompat vector = VectorDrawableCompat.create(getActivity().getResources()
                                , R.drawable.ic_attachment_video_white, null);
                        ivFilePreview.setImageBitmap(bitmap);
                        Glide.with(getActivity())
                                .load(thepath)
                                .asBitmap()
                                .placeholder(vector)
                                .into(ivFilePreview);
                    }
                }else{
                    // Without a thumbnail the preview starts from the placeholder alone, chosen by
                    // the same version split.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        Glide.with(getActivity())
                                .load(thepath)
                                .asBitmap()
                                .placeholder(R.drawable.ic_attachment_img_white)
                                .into(ivFilePreview);
                    }else{
                        VectorDrawableCompat vector = VectorDrawableCompat.create(getActivity().getResources()
                                , R.drawable.ic_attachment_video_white, null);
                        Glide.with(getActivity())
                                .load(thepath)
                                .asBitmap()
                                .placeholder(vector)
                                .into(ivFilePreview);
                    }

                }
            }
            // Videos switch to FIT_CENTER, replacing the CENTER set earlier; type 1 images keep
            // CENTER.
            ivFilePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else{

            ivVideoButton.setVisibility(View.GONE);
            int resource= Helper.getInstance().getAttachmentIcon(type);
            ivFilePreview.setImageResource(resource);
            ivFilePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // A tap opens the file only when it is downloaded, its type is above 3 and
        // AppSocket.FILE_SHARING_IS_ENABLED is set. The flags are re-read from the model at tap
        // time. Shared files pass galleryModel's id; my-deck files pass their file id as a string.
        ivFilePreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDown=(isMyDeck?fileModel.isDownloaded():galleryModel.isDownloaded());
                int type=(isMyDeck?fileModel.getType():galleryModel.getType());
                if(isDown&&type>3){
                    if(AppSocket.FILE_SHARING_IS_ENABLED)
                    Navigation.getInstance().openFiles(getActivity(),isMyDeck?fileModel.getFilePath()
                            :galleryModel.getPath(),isMyDeck?String.valueOf(fileModel.getFileId())
                            :galleryModel.getId());
                }
            }
        });

    }

    /**
     * Only the rename icon is handled; it opens the dialog for the current title.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivfilename_edit:
                dialogForgroupName(tvFilename.getText().toString());
                break;
        }
    }

    /**
     * Returns the default display's metrics; used here to size the rename dialog. For example, a
     * width of 1080 px gives a dialog width of 972.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Clears the shared handler so rename messages stop targeting this fragment's destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HandlerHolder.fileinfoHandler =null;
    }
    /**
     * Builds a new rename dialog on each call and stores it in the dialog field. Its field is
     * prefilled with the title passed through captilizeText, with the cursor at the title's
     * length, and the keyboard is forced visible while it shows.
     */
    private void dialogForgroupName(String fileName) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filename_edit);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Width is 90% of the screen width, truncated to an int.
        layoutParams.width = (int) (getDeviceMetrics(getActivity()).widthPixels * 0.9);
        newGroupName = dialog.findViewById(R.id.newGroupName);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        TextView tvDone = dialog.findViewById(R.id.tvDone);
        newGroupName.requestFocus();
        newGroupName.setText(Helper.getInstance().captilizeText(tvFilename.getText().toString()));
        newGroupName.setSelection(tvFilename.getText().toString().length());
        if (newGroupName != null && newGroupName.isFocusable()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.getInstance().closeKeyBoard(getActivity(), v);
                dialog.dismiss();
            }
        });

        // Done closes the keyboard and runs validateName only when online; offline it dismisses
        // the dialog and shows a network toast without emitting anything.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.getInstance().closeKeyBoard(getActivity(), v);
                boolean isOnline = Helper.getConnectivityStatus(getActivity());
                if (isOnline) {
                    validateName();
                } else {
                    dialog.dismiss();
                    ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                }

            }
        });
        // Runs on every dismissal (cancel, done or a matching uiHandler message). It hides the
        // keyboard using the fragment view's token, then sends what 1124 to
        // HandlerHolder.mainActivityUiHandler if one is registered.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (HandlerHolder.mainActivityUiHandler != null) {
                    Message msg =HandlerHolder.mainActivityUiHandler.obtainMessage(1124);
                    msg.sendToTarget();
                }
            }
        });
        dialog.show();

    }

    /**
     * Trims the input, then rejects an empty name, a name over 20 characters, or one equal to the
     * title ignoring case; the last case also dismisses. Otherwise it calls updateFileName and
     * dismisses. It returns false on every path. Example: "  Budget  " becomes "Budget", 6
     * characters, and passes the length checks.
     */
    public boolean validateName() {
        try {
            String captilize = newGroupName.getText().toString();

            // the dialog's text is filled with captilizeText's form, which ends in a space
            captilize = captilize.trim();
            if (captilize.length() == 0) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.Enter_File_name));
                return false;

            } else if(captilize.length() < 1){
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.File_name_should_be_minimum_1_character_long));
                return false;

            }else if(captilize.length() > 20){
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.File_name_should_not_be_more_than_20_characters));
                return false;

            } else if (captilize.toLowerCase().equals(tvFilename.getText().toString().toLowerCase())) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.New_File_name_should_not_be_same));
                dialog.dismiss();
                return false;
            } else {
                // The dialog closes right after the emit; the title itself changes only when the
                // ack arrives.
                updateFileName(captilize);
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * My-deck renames send "file_name" as name plus "." plus extention (so "Budget" with "pdf"
     * becomes "Budget.pdf") and "file_id" on "mydeck_edit_file_name". Shared renames send
     * "filename" and "message_id" on "filedeck_edit_filename".
     */
    private void updateFileName(final String fileName) {
        try {
            JSONObject jsonObject=new JSONObject();
            if(isMyDeck){
                jsonObject.put("file_name",fileName+"."+extention);
                jsonObject.put("file_id",fileModel.getFileId());
            }else{
                jsonObject.put("filename",fileName);
                jsonObject.put("message_id",galleryModel.getMessageID());
            }
            String eventName= isMyDeck?"mydeck_edit_file_name":"filedeck_edit_filename";
            // The ack runs on the socket's thread; the database write happens there, and view work
            // is posted to the main looper.
            mSocket.emit(eventName,jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                    // Only an ack whose first argument is a JSONObject with "success" true changes
                    // anything locally; any other reply leaves the title and table untouched.
                    if(args[0]!=null){
                        JSONObject jsonObject= (JSONObject) args[0];
                        if(jsonObject!=null&&jsonObject.optBoolean("success")){
                            if(!isMyDeck){
                                // Shared files update the conversation row by message id with the
                                // bare name; my-deck files pass the server's whole ack object to
                                // updateTheMydeckFileName.
                                conversationTable.updateTheFileName(fileName,galleryModel.getMessageID());

                            }else{
                                conversationTable.updateTheMydeckFileName(jsonObject);
                            }

                            // On the main thread, the new name is forwarded to
                            // HandlerHolder.filedeckInfoHanlder using the same what values and
                            // keys uiHandler reads, then the title is set. For my-deck files the
                            // forwarded "file_name" is the bare name without the extension.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(!isMyDeck){
                                        if(HandlerHolder.filedeckInfoHanlder !=null){
                                            try{
                                                JSONObject jsonObject1=new JSONObject();
                                                jsonObject1.put("message_id",galleryModel.getMessageID());
                                                jsonObject1.put("filename",fileName);
                                                HandlerHolder.filedeckInfoHanlder.obtainMessage(Values.RecentList.UPDATE_FILE_NAME,jsonObject1).sendToTarget();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }else{
                                        if(HandlerHolder.filedeckInfoHanlder !=null){
                                            try{
                                                JSONObject jsonObject1=new JSONObject();
                                                jsonObject1.put("file_id", fileModel.getFileId());
                                                jsonObject1.put("file_name", fileName);
                                                HandlerHolder.filedeckInfoHanlder.obtainMessage
                                                        (2008
                                                                ,jsonObject1).sendToTarget();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }

                                    }
                                    // Runs even when no filedeckInfoHanlder is registered, so this
                                    // fragment's title always reflects a successful rename.
                                    tvFilename.setText(fileName);
                                }
                            });
                        }
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
