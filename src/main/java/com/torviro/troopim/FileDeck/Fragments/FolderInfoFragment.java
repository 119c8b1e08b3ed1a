/*
 * Shows details of one deck folder, passed in the arguments under "object": its size, name, type,
 * creation time, a preview icon and counts of files and subfolders, and lets the user rename it.
 * onCreateView reads the FolderModel before initView, which binds the views and then calls
 * setTheData to fill them. A rename goes from the edit icon to dialogForgroupName, then to
 * validateName and updateFileName. updateFileName emits the new name on the socket and, on a
 * successful ack, updates the title and forwards the change to folderdeckInfoHanlder. While the
 * view exists, uiHandler is published in HandlerHolder so that other screens can push name changes
 * for this folder.
 */
package com.torviro.troopim.FileDeck.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONObject;

public class FolderInfoFragment extends Fragment implements View.OnClickListener {

    View rootView;
    RelativeLayout rlFileInfo;
    TextView tvFilename;
    ImageView ivfilename_edit;
    boolean isMyDeck = false;
    TextView tvFileAndFolder;
    TextView tvFromName,tvToName,tvFromNouser_pic,tvToNoser_pic;
    ImageView ivFromUserPic,tvToUserPic,ivVideoButton,iv_orange_from,ivorange_to;
    ImageView ivFilePreview;
    TextView tvFileSize,tvFileType,tvFileCreate,tvLocal;
    LinearLayout llFromToView;
    /**
     * Kept as a field so that uiHandler and validateName can close the rename dialog opened by
     * dialogForgroupName.
     */
    Dialog dialog;
    EditText newGroupName;
    /**
     * The title currently shown. setTheData sets it, and rename messages in uiHandler replace it.
     */
    String fileName = "";
    Socket mSocket;
    FolderModel folderModel;
    ConversationTable conversationTable;

    UsersTable usersTable;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.file_info_layout, container, false);

        if (usersTable == null){
            usersTable = usersTable.getInstance(getActivity());
        }

        if (conversationTable == null){
            conversationTable = ConversationTable.getInstance(getActivity());
        }

        // Published here and cleared in onDestroyView, so messages sent through HandlerHolder
        // reach this fragment only while its views exist.
        HandlerHolder.folderinfoHandler = uiHandler;
        mSocket   = ((AppSocket) getActivity().getApplication()).getSocketOn();
        // Must be read before initView, because initView and setTheData both dereference
        // folderModel.
        folderModel = (FolderModel) getArguments().getSerializable("object");

        initView();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs when the fragment becomes the visible page. The rootView check skips calls that
        // arrive before onCreateView has built the views.
        if (rootView != null && isVisibleToUser) {
            hideKeyboard();

        }
    }
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                // Tells the window to keep the keyboard hidden when it gains focus, and also hides
                // it now for whichever view has focus.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {

        llFromToView = (LinearLayout)rootView.findViewById(R.id.llFromToView);
        // The sender and receiver row does not apply to folders.
        llFromToView.setVisibility(View.GONE);

        tvFromNouser_pic = (TextView)rootView.findViewById(R.id.tvFromNouser_pic);
        ivFilePreview = (ImageView)rootView.findViewById(R.id.ivFilePreview);
        tvFromName = (TextView)rootView.findViewById(R.id.tvFromName);
        tvToNoser_pic = (TextView)rootView.findViewById(R.id.tvToNoser_pic);
        tvToName = (TextView)rootView.findViewById(R.id.tvToName);
        tvFileType = (TextView)rootView.findViewById(R.id.tvFileType);
        tvFileCreate = (TextView)rootView.findViewById(R.id.tvFileCreate);
        tvFileSize = (TextView)rootView.findViewById(R.id.tvFileSize);
        tvLocal    = (TextView)rootView.findViewById(R.id.tvLocal);

        ivFromUserPic =(ImageView)rootView.findViewById(R.id.ivFromUserPic);
        iv_orange_from = (ImageView)rootView.findViewById(R.id.iv_orange_from);
        tvToUserPic = (ImageView)rootView.findViewById(R.id.tvToUserPic);
        ivorange_to = (ImageView)rootView.findViewById(R.id.ivorange_to);
        ivVideoButton = (ImageView)rootView.findViewById(R.id.ivVideoButton);
        ivfilename_edit  = (ImageView)rootView.findViewById(R.id.ivfilename_edit);
        tvFilename = (TextView)rootView.findViewById(R.id.tvFilename);
        ivfilename_edit.setOnClickListener(this);
        ivfilename_edit.setVisibility(View.VISIBLE);

        rlFileInfo = (RelativeLayout)rootView.findViewById(R.id.rlFileInfo);
        rlFileInfo.setVisibility(View.VISIBLE);
        tvFileAndFolder = (TextView)rootView.findViewById(R.id.tvFileAndFolder);
        String files = "";
        String folder = "" ;
        // A count of one takes the singular, a count above one takes the plural, and zero or less
        // reads "0 File". For 1 file and 3 folders the text is "1 File  3 Folders", with two
        // spaces between the parts.
        if (folderModel.getNumberOfFiles() == 1){
            files = folderModel.getNumberOfFiles() +" File";
        } else if (folderModel.getNumberOfFiles() > 1){
            files = folderModel.getNumberOfFiles() +" Files";
        } else {
            files = "0 File";
        }

        if (folderModel.getNumberOfFolders() == 1){
            folder = folderModel.getNumberOfFolders() +" Folder";
        } else if (folderModel.getNumberOfFolders() > 1){
            folder = folderModel.getNumberOfFolders() +" Folders";
        } else {
            folder = "0 Folder";
        }
        tvFileAndFolder.setText(files +"  "+folder);

        setTheData();
    }

    private void setTheData() {

        tvFileSize.setText(Helper.getInstance().convertData(folderModel.getTotalSize()));
        //Filename Setting
        if (folderModel.getFolderName() != null && !folderModel.getFolderName().trim().isEmpty()){
            fileName  =folderModel.getFolderName();
        } else {
            // This branch is reached only when the name is null or whitespace, so there is no
            // slash or dot to strip. Null ends as an empty title, plain spaces stay as they are,
            // and other whitespace such as a tab becomes an underscore through the character
            // filter.
            String result  = folderModel.getFolderName() == null ? "" : folderModel.getFolderName();
            String values[] = result.split("/");
            result =values[values.length -1].replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("\"","");
            String values1[] = result.split("/");
            fileName = values1[values1.length -1];
            final int i = fileName.lastIndexOf(".");
            if (i >= 0) {
                fileName = fileName.substring(0,i);
            }
        }

        tvFilename.setText(fileName);

        tvFileType.setText(getString(R.string.FOLDER));

        tvFileCreate.setText(TimeHelper.getInstance().getFileSentDataTime(folderModel.getCreated_at()));


        ViewGroup.LayoutParams layoutParams = ivFilePreview.getLayoutParams();
        // Uses integer math on the device height. For 1920 px this is 960 - 320 = 640 px, which is
        // a third of the screen.
        layoutParams.height = (AppSocket.deviceHeight/2) - (AppSocket.deviceHeight/6);
        tvLocal.setText(getString(R.string.Local));
        tvLocal.setVisibility(View.VISIBLE);
        ivFilePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivFilePreview.setLayoutParams(layoutParams);
        ivVideoButton.setVisibility(View.GONE);

        ivFilePreview.setImageResource(R.drawable.ic_mydeckfolder);
        // This later scale type replaces the FIT_CENTER set above, so the folder icon is shown at
        // its own size or shrunk to fit, never enlarged.
        ivFilePreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    }

    @Override
    public void onClick(View view) {
        // Only the edit icon is registered with this listener, and it opens the rename dialog.
        switch(view.getId()){
            case R.id.ivfilename_edit:
                dialogForgroupName(tvFilename.getText().toString());
                break;
        }
    }

    /**
     * Fills a new DisplayMetrics from the default display. dialogForgroupName uses its pixel width
     * to size the dialog.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HandlerHolder.folderinfoHandler = null;
    }

    /**
     * Created by the no-argument Handler constructor while the fragment object is built, so it
     * runs on that thread's looper. Both cases still post the view work to the main looper.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case Values.RecentList.UPDATE_FILE_NAME :
                    if (msg.obj != null) {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            // optInt gives 0 when folder_id is missing or not a number, so only a
                            // message that names this folder's id changes the title. An open
                            // rename dialog is closed as well.
                            if (jsonObject.optInt("folder_id") == folderModel.getFolderId()){
                                fileName = jsonObject.optString("filename");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog != null && dialog.isShowing()){
                                            dialog.dismiss();
                                        }
                                        tvFilename.setText(fileName);
                                    }
                                });

                            }
                        }
                    }
                    break;

                case 2004 :
                    if (msg.obj != null) {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {

                            if (jsonObject.optInt("folder_id") == folderModel.getFolderId()){
                                // Handled the same way as the case above, but this message carries
                                // the new name under file_name.
                                fileName = jsonObject.optString("file_name");
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog != null && dialog.isShowing()){
                                            dialog.dismiss();
                                        }
                                        tvFilename.setText(fileName);
                                    }
                                });
                            }
                        }
                    }
                    break;


            }
        }
    };

    private void dialogForgroupName(final String filename) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filename_edit);
        // The dialog width is 90 percent of the screen width, for example 972 px on a display 1080
        // px wide.
        dialog.getWindow().getAttributes().width = (int) (getDeviceMetrics(getActivity()).widthPixels * 0.9);
        newGroupName = (EditText ) dialog.findViewById(R.id.newGroupName);
        TextView tvCancel = (TextView ) dialog.findViewById(R.id.tvCancel);
        TextView tvDone  =  (TextView ) dialog.findViewById(R.id.tvDone);
        newGroupName.requestFocus();
        // The field starts with the current title passed through captilizeText, and the caret is
        // placed at the title's length.
        newGroupName.setText(Helper.getInstance().captilizeText(tvFilename.getText().toString()));
        newGroupName.setSelection(tvFilename.getText().toString().length());
        if(newGroupName != null){
            if(newGroupName.isFocusable()) {
                // Asks for the keyboard to show when the dialog window gets focus, because the
                // text field already holds focus.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(getActivity(),view);
                dialog.dismiss();
            }
        });
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(getActivity(),view);
                // Without a connection the dialog closes with a toast, and nothing is validated or
                // sent.
                if(Helper.getConnectivityStatus(getActivity())){
                    validateName();
                }else {
                    dialog.dismiss();
                    ToastUtil.getInstance().showToast(getActivity(),getString(R.string.Check_network_connection));
                }

            }
        });

        // Runs whenever the dialog closes, whatever closed it. It hides the keyboard and then
        // sends message 1124 to the main activity's handler when that handler is registered.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    if (imm != null){
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
                if (HandlerHolder.mainActivityUiHandler != null){
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1124).sendToTarget();
                }
            }
        });

        dialog.show();
    }

    /**
     * Checks the trimmed input. An empty name or one longer than 20 characters shows a toast and
     * leaves the dialog open for editing. A name equal to the current title, ignoring case, shows
     * a toast and closes the dialog. Any other name goes to updateFileName, and the dialog closes
     * at once, before the server answers. For example, with the title "Docs", the input "docs "
     * trims to "docs" and is rejected as the same name.
     */
    public boolean validateName(){

        try {
            String text = newGroupName.getText().toString();
            // the dialog's text is filled with captilizeText's form, which ends in a space
            text = text.trim();
            if (text.length() == 0 ){
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.Enter_File_name));
                return false;
            }
            else if ( (text.length()< 1)){
                ToastUtil.getInstance().showToast(getContext(),getString(R.string.File_name_should_be_minimum_1_character_long));
                return false;
            }
            else if(text.length() > 20){
                ToastUtil.getInstance().showToast(getContext(),getString(R.string.File_name_should_not_be_more_than_20_characters));
                return false;
            }
            else if(text.toLowerCase().equals(tvFilename.getText().toString().toLowerCase())){
                ToastUtil.getInstance().showToast(getContext(),getString(R.string.New_File_name_should_not_be_same));
                dialog.dismiss();
                return false;
            }
            else {
                updateFileName(text);
                dialog.dismiss();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Emits mydeck_edit_folder_name with folder_name and folder_id. The ack is read as a
     * JSONObject whose success flag must be true. A false or missing flag changes nothing and
     * shows no message.
     */
    private void updateFileName(final String text) {
        try {
            final JSONObject object = new JSONObject();
            object.put("folder_name", text);
            object.put("folder_id", folderModel.getFolderId());
            mSocket.emit("mydeck_edit_folder_name", object, new Ack() {
                @Override
                public void call(Object... args) {
                    if (args[0] != null){
                        JSONObject jsonObject = (JSONObject) args[0];
                        if (jsonObject != null){
                            boolean success = jsonObject.optBoolean("success");
                            if(success){
                                // The ack callback runs on the socket client's thread, so the view
                                // update is posted to the main looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (HandlerHolder.folderdeckInfoHanlder != null){
                                            try {
                                                // Forwards the new name as message 2004 with
                                                // folder_id and folder_name, and only when the
                                                // folder-deck handler is registered.
                                                JSONObject jsonObject1 = new JSONObject();
                                                jsonObject1.put("folder_id",folderModel.getFolderId());
                                                jsonObject1.put("folder_name",text);
                                                HandlerHolder.folderdeckInfoHanlder.obtainMessage(2004,jsonObject1).sendToTarget();
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                        tvFilename.setText(text);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
