/*
 * Screen where a user enters an email or mobile number to request a password reset. onCreate
 * applies the saved theme, picks loginType from the shared AppSocket.loginModelArray and sets the
 * input hint and keyboard to match. Send validates the field and runs forgotInterface on a
 * background thread, which hands the reply to onServiceResult on the UI thread. Success opens the
 * OTP page, while errorcode 1 refetches the login modes through callTheloginModelAPi and
 * requestTogetTheLoginModels, which can route to login or restart this screen.
 */
package com.torviro.troopim.activity.login;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppBaseCompactActivity implements View.OnClickListener,View.OnTouchListener {

    TextView login_page;
    EditText userId;
    /**
     * Snapshot of the input taken by validateForm on the UI thread; forgotInterface and
     * onServiceResult read this copy rather than the EditText.
     */
    String user_id;
    ScrollView scrollview_touch;

    /**
     * Entry count of AppSocket.loginModelArray as last read; stays 0 when the array is null or
     * empty.
     */
    int loginModelLenght =0;
    /**
     * Defaults to email and keeps that value when no login mode array is present; the mode scans
     * overwrite it, and the request body, URL and empty-field toast all branch on it.
     */
    int loginType = Values.LoginType.EMAIL;
    SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored theme of 1 selects dark; any other value, including a missing key read as 0,
        // selects light. setTheme comes before setContentView so the inflated views pick up the
        // style.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        int theme = sharedPreferences.getInt("theme",0);
        if (theme == 1){
            setTheme(R.style.DarkTheme);
        }else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_forgot_password);
        if (sharedPreferences.getInt("theme",0) == 1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        userId = findViewById(R.id.userId);
        scrollview_touch = findViewById(R.id.scrollview_touch);
        scrollview_touch.setOnTouchListener(this);
        login_page = findViewById(R.id.login_page);
        login_page.setOnClickListener(this);
        if(AppSocket.loginModelArray!= null && AppSocket.loginModelArray.length() > 0){
            loginModelLenght = AppSocket.loginModelArray.length();
        }
        // Stop at the email login mode if one is offered; otherwise the last mode is kept
        if(AppSocket.loginModelArray!= null && AppSocket.loginModelArray.length() > 0)
        {
            // The (Integer) cast throws if an entry is not an Integer; the catch then leaves
            // loginType at the last value assigned before the failure.
            try {
                for (int i = 0; i < AppSocket.loginModelArray.length(); i++) {
                    loginType = (Integer) AppSocket.loginModelArray.get(i);
                    if (loginType == Values.LoginType.EMAIL) {
                        break;
                    }
                }
            }catch (Exception e){e.printStackTrace();}
        }

        // Two or more modes always give the email hint and keyboard, whichever entry the scan left
        // in loginType.
        if(loginModelLenght > 1)
        {
            userId.setHint(getString(R.string.email));
            userId.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }else {

            // With zero or one mode, only EMAIL and MOBILE change the field; any other type keeps
            // the layout's own hint and input type.
            if(loginType == Values.LoginType.EMAIL)
            {
                userId.setHint(getString(R.string.email));
                userId.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }else if(loginType == Values.LoginType.MOBILE){
                userId.setHint(getString(R.string.mobile));
                userId.setInputType(InputType.TYPE_CLASS_PHONE);
            }
        }

        Drawable mdrawable;
        // From Lollipop on, getDrawable can inflate the vector resource directly; older versions
        // need VectorDrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mdrawable = getResources().getDrawable(R.drawable.ic_singup);
        } else {
            mdrawable = VectorDrawableCompat.create( getResources(), R.drawable.ic_singup, null );
        }
        login_page.setCompoundDrawablesWithIntrinsicBounds(mdrawable,null,null,null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        // Releases the progress dialog before the activity goes away, since a request thread may
        // still be running when the screen is destroyed.
        Helper.getInstance().detachProgress(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_page:
                Navigation.getInstance().login(this);
                finish();
                // Called after finish, so this left-slide pair is the one used, not the
                // right-slide pair that finish sets.
                overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
                break;
            case R.id.send:
                // Offline, only a toast is shown: no validation runs and no thread starts.
                if (Helper.getConnectivityStatus(this)){
                    if (validateForm()){
                        // The progress shown here is closed by onServiceResult once a reply
                        // arrives, or by the catch in forgotInterface.
                        Helper.getInstance().openProgress(this);
                        Thread thread = new Thread(forgotInterface);
                        thread.start();
                    }
                }else {
                    ToastUtil.getInstance().showToast(this,getString(R.string.Check_network_connection));
                }
                break;
        }
    }

    Runnable forgotInterface = new Runnable() {
        // requestServer returns the reply directly, so this runs off the UI thread. For EMAIL the
        // body is {"email": user_id} sent to ApiForgotPasswordEmail; for MOBILE it is {"mobile":
        // user_id} sent to ApiForgotPasswordMobile.
        @Override
        public void run() {
            JSONObject jsonObject = new JSONObject();
            try {
                String url = "";
                if(loginType == Values.LoginType.EMAIL)
                {
                    jsonObject.put("email",user_id);
                    url = Api.ApiForgotPasswordEmail();
                }else if(loginType == Values.LoginType.MOBILE)
                {
                    jsonObject.put("mobile",user_id);
                    url = Api.ApiForgotPasswordMobile();
                }
                JSONObject jsonObject1 = ApiHelper.getInstance().requestServer(ForgotPasswordActivity.this,jsonObject, url);
                // A null reply is passed on too; onServiceResult turns it into the generic error
                // toast.
                onServiceResult(jsonObject1);
            }catch (Exception e){
                e.printStackTrace();
                Helper.getInstance().closeProgress(ForgotPasswordActivity.this);
            }
        }
    };

    /**
     * Checks only that the field is non-empty, so "  " passes with length 2. Returns false on
     * empty input or any exception; other login types get no toast.
     */
    public boolean validateForm() {
        try {
            user_id = userId.getText().toString();
            if (user_id.length() == 0) {
                if(loginType == Values.LoginType.EMAIL)
                {
                    Helper.getInstance().pushToast(ForgotPasswordActivity.this, "Enter Email");
                }else if(loginType == Values.LoginType.MOBILE){
                    Helper.getInstance().pushToast(ForgotPasswordActivity.this, "Enter Mobile Number");
                }
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void showToast(String message) {
        // Posts to the UI thread, so it can be called from any thread; from onServiceResult the
        // toast is queued behind the running runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(ForgotPasswordActivity.this, message);
            }
        });
    }

    private void onServiceResult(JSONObject jsonObject1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getBoolean throws when "success" is missing or not a boolean, which lands in
                    // the catch below with the generic error toast.
                    if(jsonObject1 != null && jsonObject1.getBoolean("success")){
                        showToast(jsonObject1.optString("message"));
                        Navigation.getInstance().openOtpPage(ForgotPasswordActivity.this,user_id,loginType);
                        finish();
                        overridePendingTransition(R.anim.trans_left_in,R.anim.trans_left_out);
                    }else {
                        if(jsonObject1 != null){
                            showToast(jsonObject1.optString("message"));
                            // optInt returns 0 when errorcode is absent, so only an explicit 1
                            // starts the login mode refetch.
                            if(jsonObject1.optInt("errorcode") == 1)
                            {
                                callTheloginModelAPi();
                            }
                        }else {
                            ToastUtil.getInstance().showToast(ForgotPasswordActivity.this,getString(R.string.Something_went_wrong));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    ToastUtil.getInstance().showToast(ForgotPasswordActivity.this,getString(R.string.Something_went_wrong));
                }
                // Placed after the try/catch, so the progress closes on success, failure, null
                // reply and exception alike.
                Helper.getInstance().closeProgress(ForgotPasswordActivity.this);
            }
        });
    }

    /**
     * Posts an empty JSON body to ApiLoginModel on a new thread, using the application context,
     * and hands the reply to requestTogetTheLoginModels on the UI thread. Exceptions are only
     * printed, so a failed fetch leaves the screen unchanged.
     */
    private void callTheloginModelAPi() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject jsonObject1 = ApiHelper.getInstance().requestServer(getApplicationContext(),jsonObject, Api.ApiLoginModel());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            requestTogetTheLoginModels(jsonObject1);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void requestTogetTheLoginModels(JSONObject response) {
        try {
            if(response != null)
            {
                if(response.optBoolean("success"))
                {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    JSONObject jsonObject = response.optJSONObject("login_mode");
                    // Saves the whole login_mode object under the "login_model" key. If a
                    // successful reply has no login_mode object, toString throws here and the
                    // outer catch skips every later step.
                    editor.putString("login_model",jsonObject.toString()).apply();
                    AppSocket.loginModelArray = jsonObject.optJSONArray("login_model");
                    AppSocket.password_model = jsonObject.optInt("password_model");
                    // The admin password model sends the user straight to the login screen,
                    // whatever loginType holds.
                    if(AppSocket.password_model == Values.LoginModelConstants.ADMIN_PASSWORD_MODEL)
                    {
                        Navigation.getInstance().login(this);
                        finish();
                    }else if(loginType != AppSocket.password_model)
                    {
                        // The count is refreshed only for a non-empty array; a null or empty array
                        // keeps the previous count.
                        if(AppSocket.loginModelArray != null && AppSocket.loginModelArray.length() > 0){
                            loginModelLenght = AppSocket.loginModelArray.length();
                        }

                        boolean isThereIdLogin = false;
                        // Scans only when there are two or more modes. If no entry is ID,
                        // loginType ends on the array's last entry and isThereIdLogin stays false.
                        if(AppSocket.loginModelArray != null && AppSocket.loginModelArray.length() > 0 && loginModelLenght > 1 )
                        {
                            try {
                                for (int i = 0; i < AppSocket.loginModelArray.length(); i++) {
                                    loginType = (Integer) AppSocket.loginModelArray.get(i);
                                    if (loginType == Values.LoginType.ID) {
                                        isThereIdLogin = true;
                                        break;
                                    }
                                }
                            }catch (Exception e){e.printStackTrace();}
                        }
                        if(isThereIdLogin)
                        {
                            Navigation.getInstance().login(this);
                            finish();
                        }else {
                            // Rescans so that loginType stops at EMAIL when it is offered; with a
                            // single mode no scan runs and loginType keeps its value.
                            if(AppSocket.loginModelArray!= null && AppSocket.loginModelArray.length() > 0 && loginModelLenght > 1 )
                            {
                                try {
                                    for (int i = 0; i < AppSocket.loginModelArray.length(); i++) {
                                        loginType = (Integer) AppSocket.loginModelArray.get(i);
                                        if (loginType == Values.LoginType.EMAIL) {
                                            break;
                                        }
                                    }
                                }catch (Exception e){e.printStackTrace();}
                            }
                            // Starting this screen again makes onCreate reread
                            // AppSocket.loginModelArray. The current instance is finished so
                            // only the new one remains.
                            startActivity(getIntent());
                            finish();
                        }
                    }
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.scrollview_touch:
                Helper.getInstance().closeKeyBoard(this,scrollview_touch);
                return true;
            default:
                return false;
        }
    }
}
