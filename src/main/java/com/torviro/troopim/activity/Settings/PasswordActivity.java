/*
 * Lets the signed-in user change their password. A tap on save, or the Done key on the confirm
 * field, closes the keyboard, checks connectivity and validatePassword, then shows a progress
 * dialog and starts sendToServer on a new thread. That thread sends the stored token, the user id
 * and both passwords to the change-password API and hands the reply to changePasswordRequest.
 * changePasswordRequest posts its UI work to the main looper, and on success also asks the socket
 * server to log out other devices.
 */
package com.torviro.troopim.activity.Settings;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import org.json.JSONObject;

public class PasswordActivity extends AppBaseCompactActivity implements View.OnClickListener {

    ImageButton actionBack;
    TextView actionLable;
    TextView password_save;
    EditText old_password;
    EditText new_password;
    EditText confirm_password;
    /**
     * Refilled from the three fields each time validatePassword runs.
     */
    String oldPassword,newPassword,newConfirmPassword;
    String login_user_id;
    /**
     * Fetched from the application only after a successful change.
     */
    Socket mSocket;
    SharedPreferences sharedPreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences= getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        // get and apply Theme here
        int flag = sharedPreferences.getInt("theme",0);
        if(flag==1){
            setTheme(R.style.DarkTheme);
        }else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.profile_password_layout_new);

        if(sharedPreferences.getInt("theme",0)==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        getBundleData();
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }
            boolean isAutoSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefaultTheme = sharedPreferences.getBoolean("theme_default", false);
            boolean restartTheActivity = false;
            if (isAutoSelected && !isDefaultTheme) {
                restartTheActivity = false;
            } else {
                switch (newConfig.uiMode) {
                    case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                        restartTheActivity = true;
                        break;

                    case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:
                        restartTheActivity = true;
                        break;
                }
            }
            if (restartTheActivity) {
                recreate();
            }

        }
    }

    /**
     * Makes AppSocket.loginUserID usable before the request is built. A null, blank or literal
     * "null" value is replaced by the stored user_id, which is an empty string when that key is
     * missing.
     */
    private void getBundleData() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }

            if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
                AppSocket.loginUserID = sharedPreferences.getString("user_id","");
            }

    }

    private void initView() {

        actionLable=(TextView)findViewById(R.id.actionLable);
        actionLable.setText(getString(R.string.Password));

        actionBack=(ImageButton)findViewById(R.id.actionBack);
        actionBack.setOnClickListener(this);

        password_save = (TextView)findViewById(R.id.password_save);

        old_password= (EditText)findViewById(R.id.old_password);
        new_password= (EditText)findViewById(R.id.new_password);
        confirm_password= (EditText)findViewById(R.id.confirm_password);

        password_save.setOnClickListener(this);

        // The Done action runs the same path as the save button. Returning false lets the editor's
        // default handling run as well.
        confirm_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    Helper.getInstance().closeKeyBoard(PasswordActivity.this, confirm_password);
                    if(Helper.getConnectivityStatus(PasswordActivity.this)) {
                        if (validatePassword()) {
                            try {
                                Helper.getInstance().openProgressWithoutText(PasswordActivity.this);
                                new Thread(sendToServer).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        ToastUtil.getInstance().showSnackBar(confirm_password,getString(R.string.Check_network_connection));
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The keyboard is closed after the base back handling has run.
        super.onBackPressed();
        if(new_password!=null){
            Helper.getInstance().closeKeyBoard(PasswordActivity.this, new_password);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            // The order is: close the keyboard, check connectivity, then validate the fields. The
            // progress dialog opens only when a request is about to be sent.
            case R.id.password_save:
                Helper.getInstance().closeKeyBoard(PasswordActivity.this, view);
                if(Helper.getConnectivityStatus(PasswordActivity.this)) {
                    if (validatePassword()) {
                        try {
                            Helper.getInstance().openProgressWithoutText(PasswordActivity.this);
                            new Thread(sendToServer).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    ToastUtil.getInstance().showSnackBar(view,getString(R.string.Check_network_connection));
                }

                break;

            case R.id.actionBack:

                onBackPressed();
                break;

        }
    }

    /**
     * Runs on the thread started by the click handlers, off the main thread. Any exception while
     * building or sending the request is only printed, and changePasswordRequest is not reached.
     */
    Runnable sendToServer = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject reqObj = new JSONObject();

                // The token comes from the multidency_token preference, and the user id from
                // AppSocket as checked in getBundleData.
                reqObj.put("token", sharedPreferences.getString("multidency_token", ""));
                reqObj.put("user_id", AppSocket.loginUserID);
                reqObj.put("old_password", old_password.getText().toString());
                reqObj.put("new_password", new_password.getText().toString());
                JSONObject jsonObject = ApiHelper.getInstance().requestServer(PasswordActivity.this, reqObj, Api.ApiChangePassword());
                changePasswordRequest(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Handles the reply on the worker thread. A reply with success true takes the success path,
     * and false takes the message path. A null reply or a missing success key throws inside the
     * try, and the code still goes on to close the progress dialog.
     */
    private void changePasswordRequest(JSONObject jsonObject) {
        try {
            if (jsonObject.getBoolean("success")) {
                // Clearing fields and showing messages must happen on the main thread, so both
                // outcomes post to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            old_password.getText().clear();
                            new_password.getText().clear();
                            confirm_password.getText().clear();
                            ToastUtil.getInstance().showSnackBar(old_password,
                                    "Password changed successfully");

                            AppSocket application = (AppSocket) getApplication();
                            mSocket = application.getSocketOn();
                            // The logout event is sent only when the device is online and the
                            // socket is connected, carrying the stored uuid_number and the user
                            // id; otherwise it is skipped without notice.
                            if (Helper.getConnectivityStatus(PasswordActivity.this) && (mSocket != null) && mSocket.connected()) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("uuid", sharedPreferences.getString("uuid_number",""));
                                jsonObject.put("user_id", AppSocket.loginUserID);
                                    mSocket.emit("logout_from_other_devices", jsonObject);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // optString yields an empty string when the reply has no message.
                        ToastUtil.getInstance().showToast(PasswordActivity.this, jsonObject.optString("message"));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after either outcome, including when reading the reply threw.
        Helper.getInstance().closeProgressWithoutText((PasswordActivity.this));

    }



    /**
     * Checks the fields in a fixed order and stops at the first failure, focusing that field and
     * showing its snackbar. Emptiness is judged on trimmed text but length is not: "      " is
     * reported empty, while "  ab  " counts as 6 characters and passes. The literal text "null" is
     * treated as empty.
     */
    private boolean validatePassword()
    {

        oldPassword = old_password.getText().toString();
        newPassword = new_password.getText().toString();
        newConfirmPassword = confirm_password.getText().toString();


        if(oldPassword == null || oldPassword.trim().isEmpty() || oldPassword.equals("null")){
            old_password.requestFocus();
            ToastUtil.getInstance().showSnackBar(old_password,getString(R.string.Please_enter_old_password));
            return false;

        }else if(newPassword == null || newPassword.trim().isEmpty() || newPassword.equals("null")){
            new_password.requestFocus();
            ToastUtil.getInstance().showSnackBar(new_password,getString(R.string.Please_enter_new_password));
            return false;
        }
        else if(newPassword != null && !newPassword.trim().isEmpty() && newPassword.length()<6){
            new_password.requestFocus();
            ToastUtil.getInstance().showSnackBar(new_password,getString(R.string.password_length_should_be_more_than_6));
            return false;
        }
        else if(newConfirmPassword == null || newConfirmPassword.trim().isEmpty() || newConfirmPassword.equals("null")){
            confirm_password.requestFocus();
            ToastUtil.getInstance().showSnackBar(confirm_password,getString(R.string.Please_enter_confirm_password));
            return false;

        }else if (newConfirmPassword != null && newPassword != null && !newConfirmPassword.equals(newPassword)) {

            confirm_password.requestFocus();
            ToastUtil.getInstance().showSnackBar(confirm_password,getString(R.string.confirm_password_not_match));
            return false;
        }else if (newConfirmPassword.length() < 6 || newPassword.length() < 6 || !newConfirmPassword.equals(newPassword) )
        {
            return false;
        }
        return true;
    }




}
