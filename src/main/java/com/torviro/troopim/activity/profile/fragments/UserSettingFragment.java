/*
 * Lets the user clear their chat history with the user whose profile is shown. A radio choice
 * selects messages and files, messages only or files only. A confirmation dialog follows, and then
 * a background thread sends the delete request to the server. On success the matching local
 * conversation data is deleted and the conversation screen is told through its handler; on failure
 * the server's message is shown as a toast. The tables and contexts come from the static
 * OtherProfileActivity.context and AppSocket fields, so the hosting activity must have set them
 * first.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.profile.OtherProfileActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.ProgressBarNew;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class UserSettingFragment extends Fragment implements View.OnClickListener {

    View rootView;
    RelativeLayout rlUserDelete;
    RadioGroup rgUserGroup;
    RadioButton rbAll,rbMessages,rbFiles,rbArchiveSelf;
    /**
     * Stays -1 until a radio button is checked, and onClick refuses to go on while it is -1.
     */
    int selectedOpptions=-1;
    TextView tvSubmitOption,tvArchiveSubmit;
    Dialog confirmationDialog = null;
    String user_id;
    ProgressBarNew progressBarNew;
    PermissionTable permissionTable;
    /**
     * Holds the type of the last request sent, so the local delete matches it; -1 before any
     * request.
     */
    int sentOption=-1;

    UsersTable usersTable;

    ConversationTable conversationTable;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.user_profile_setting,container,false);
        initview();
        // The arguments must carry "user_id", which is used both as the server entity_id and for
        // the local delete; without arguments this call throws.
        user_id = getArguments().getString("user_id");
        return rootView;
    }

    private void initview() {
        rlUserDelete = rootView.findViewById(R.id.rlUserDelete);
        rgUserGroup  = rootView.findViewById(R.id.rgUserGroup);
        rbAll    = rootView.findViewById(R.id.rbAll);
        rbMessages   = rootView.findViewById(R.id.rbMessages);
        rbFiles  = rootView.findViewById(R.id.rbFiles);
        tvSubmitOption = rootView.findViewById(R.id.tvSubmitOption);
        tvArchiveSubmit = rootView.findViewById(R.id.tvArchiveSubmit);
        rbArchiveSelf = rootView.findViewById(R.id.rbArchiveSelf);
        rbArchiveSelf.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            }
        });

        tvSubmitOption.setOnClickListener(this);

        // 5 = messages and files, 6 = messages only, 7 = files only
        rgUserGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.rbAll:
                        selectedOpptions=5;
                        break;
                    case R.id.rbMessages:
                        selectedOpptions=6;
                        break;
                    case R.id.rbFiles:
                        selectedOpptions=7;
                        break;
                }
            }
        });
        // Fetches the table singletons up front; callDeleteApi repeats the null checks for the two
        // it needs.
        getThePermissionData();
    }

    /**
     * Each table is fetched only while its field is still null, so repeated calls reuse the same
     * instances, all built from the static OtherProfileActivity.context.
     */
    private void getThePermissionData() {
        if(permissionTable==null){
            permissionTable = PermissionTable.getInstance(OtherProfileActivity.context);
        }

        if(conversationTable==null){
            conversationTable = ConversationTable.getInstance(OtherProfileActivity.context);
        }

        if(usersTable==null){
            usersTable = UsersTable.getInstance(OtherProfileActivity.context);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvSubmitOption:
                // Both network connectivity and a connected socket are required before a
                // confirmation is offered; otherwise only a network toast appears.
                if(Helper.getConnectivityStatus(OtherProfileActivity.context) && AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    if (selectedOpptions==-1) {
                        ToastUtil.getInstance().showToast(getActivity(),getString(R.string.Please_select_the_option));
                        // This break leaves the outer switch, so no dialog opens until an option
                        // is chosen.
                        break;
                    }
                        // Every option passes value 9, which is not 5, so the dialog keeps its
                        // normal text line visible.
                        switch (selectedOpptions){
                        case 5:
                            showDilaogForConfirmation(getString(R.string.all_messages_files)+" ", selectedOpptions, 9);
                            break;
                        case 6:
                            showDilaogForConfirmation(getString(R.string.All_Messages), selectedOpptions, 9);
                            break;
                        case 7:
                            showDilaogForConfirmation(getString(R.string.All_Files), selectedOpptions, 9);
                            break;
                    }
                } else {
                    ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                }
                break;
        }
    }

    /**
     * deleteSelection picks the action: -1 forwards value to the main activity handler as message
     * 1166, while 5, 6 or 7 start a server delete of that type. The secondary text is hidden only
     * when value is 5.
     */
    public void showDilaogForConfirmation(String deleteText, int deleteSelection, int value){
        // An earlier dialog still on screen is closed so only one confirmation shows at a time.
        if(confirmationDialog != null && confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
        confirmationDialog = new Dialog(getActivity(), R.style.common_dialog);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_for_confirmation, null);
        confirmationDialog.setContentView(inflate);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Large screens get 70% of the display width and others 85%; on a 1080 px wide display
        // that is 756 or 918 px.
        if (Helper.getInstance().getTheLageScreen(getActivity())) {
            confirmationDialog.getWindow().getAttributes().width = (int) (dm.widthPixels * 0.7);
        } else {
            confirmationDialog.getWindow().getAttributes().width = (int) (dm.widthPixels * 0.85);
        }
        confirmationDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        TextView deleteTextView = confirmationDialog.findViewById(R.id.tvDeleteText);
        TextView normalTextView = confirmationDialog.findViewById(R.id.tvNormaText);
        if (value == 5) {
            normalTextView.setVisibility(View.GONE);
        } else {
            normalTextView.setVisibility(View.VISIBLE);
        }
        deleteTextView.setText(deleteText);
        TextView yesButton = confirmationDialog.findViewById(R.id.tvYes);
        TextView noButtin = confirmationDialog.findViewById(R.id.tvNo);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked again because it may have dropped while the dialog was
                // open.
                if (Helper.getConnectivityStatus(OtherProfileActivity.context) && AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    confirmationDialog.dismiss();
                    if (deleteSelection == -1) {
                        if (HandlerHolder.mainActivityUiHandler != null) {
                            HandlerHolder.mainActivityUiHandler.obtainMessage(1166, value).sendToTarget();
                        }
                    }else{
                        // The progress bar is created once and reused across confirmations;
                        // callDeleteApi dismisses it when the request ends.
                        if(progressBarNew == null) {
                            progressBarNew = new ProgressBarNew(OtherProfileActivity.context);
                        }
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBarNew != null && !progressBarNew.isShowing()) {
                                    progressBarNew.show();
                                }
                            }
                        });

                        // the server request runs off the main thread
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                                // Only 5, 6 and 7 lead to a request, and each passes its own
                                // number unchanged as the server type.
                                switch (deleteSelection) {
                                    case 5:
                                        emitUsetDeletOption(5, value);
                                        break;
                                    case 6:
                                        emitUsetDeletOption(6, value);
                                        break;
                                    case 7:
                                        emitUsetDeletOption(7, value);
                                        break;
                                }
                            }
                        };
                        new Thread(runnable).start();
                    }
                }else {
                    confirmationDialog.dismiss();
                    ToastUtil.getInstance().showToast(OtherProfileActivity.context, getString(R.string.Check_network_connection));
                }
            }
        });
        noButtin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmationDialog.dismiss();
            }
        });
        confirmationDialog.show();
    }

    /**
     * Runs on the worker thread: requestServer is called synchronously and its reply goes straight
     * to callDeleteApi. Any exception is only printed.
     */
    private void emitUsetDeletOption(int type, int value) {
        try{
            JSONObject json = new JSONObject();
            json.put("entity_id",user_id);
            json.put("entity_type", 1);
            json.put("type",type);
            // This is stored before the request so that callDeleteApi, on the same thread, reads
            // the type that was actually sent.
            sentOption = type;
            JSONObject response = ApiHelper.getInstance().requestServer(OtherProfileActivity.context,json, Api.getUserChatHistoryDelete());

            callDeleteApi(response);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the worker thread, so every UI action here is posted to the main looper. A reply
     * counts as a success only when it is non-null and its success field is true.
     */
    private void callDeleteApi(JSONObject response) {
        if(response!=null && response.optBoolean("success")){
            if(conversationTable==null){
                conversationTable = ConversationTable.getInstance(OtherProfileActivity.context);
            }
            if(usersTable==null){
                usersTable = UsersTable.getInstance(OtherProfileActivity.context);
            }

            // The logged-in user's name is looked up and passed, together with their id, to the
            // local delete.
            String userName = usersTable.gettheUserName(AppSocket.loginUserID);
            // Local deletion uses the option that was sent to the server.
            conversationTable.deleteTheUserData(user_id,sentOption,"",false,userName,AppSocket.loginUserID);
            // Message 28 tells the conversation screen, when its handler exists, that local data
            // changed.
            if(HandlerHolder.conversationHandler!=null){
                HandlerHolder.conversationHandler.obtainMessage(28).sendToTarget();
            }
        }else{
            // A null reply, or a failed reply without a message, shows no toast.
            if(response!=null && response.has("message")) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getInstance().showToast(OtherProfileActivity.context, response.optString("message"));
                    }
                });
            }
        }
        // Runs after success and failure alike, so the progress bar shown before the request is
        // always closed here.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(progressBarNew!=null && progressBarNew.isShowing()) {
                    progressBarNew.dismiss();
                }
            }
        });
    }
}
