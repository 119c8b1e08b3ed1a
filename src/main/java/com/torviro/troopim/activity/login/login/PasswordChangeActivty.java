/*
 * Sets a new password for the user id, login type and OTP taken from the launching intent.
 * Submitting, either with the submit view or with the keyboard's Done action on the confirm field,
 * runs validatePassword, opens a progress dialog and starts sendToServer on a new thread. That
 * runnable picks the mail or mobile endpoint, sends the id, OTP and password, and passes the reply
 * to changePasswordRequest. That method posts its UI work to the main looper and then closes the
 * progress dialog. On success the fields are cleared and the login screen opens.
 */
package com.torviro.troopim.activity.login.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;

import org.json.JSONObject;

public class PasswordChangeActivty extends AppBaseCompactActivity implements View.OnClickListener {
    EditText new_password, confirm_password;
    RelativeLayout submit;
    String newPassword, newConfirmPassword;
    int logintype;
    String userid;
    String otp;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same theme rule as the OTP screen: the theme is applied before setContentView, and a
        // missing key (0) means light.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.password_change_layout);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        getBundleData();

        initviews();
    }

    private void initviews() {
        new_password = findViewById(R.id.member_apply_new_password);
        confirm_password = findViewById(R.id.confirm_password);
        submit = findViewById(R.id.submit);

        submit.setOnClickListener(this);

        // Done on the confirm field closes the keyboard and starts the same request as the submit
        // view, but only when the device is connected and the input is valid. Returning false
        // leaves the default IME handling in place.
        confirm_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Helper.getInstance().closeKeyBoard(PasswordChangeActivty.this, confirm_password);
                    if (Helper.getConnectivityStatus(PasswordChangeActivty.this)) {
                        if (validatePassword()) {
                            try {
                                Helper.getInstance().openProgressWithoutText(PasswordChangeActivty.this);
                                new Thread(sendToServer).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        showToast(getString(R.string.Check_network_connection));
                    }
                }
                return false;
            }
        });

    }

    private void getBundleData() {
        // Missing extras leave userid and otp null and logintype 0, so the email endpoint is used.
        if (getIntent().getExtras() != null) {
            userid = getIntent().getExtras().getString("user_id");
            logintype = getIntent().getExtras().getInt("login_type");
            otp = getIntent().getExtras().getString("otp");
        }
    }

    private boolean validatePassword() {
        newPassword = new_password.getText().toString();
        newConfirmPassword = confirm_password.getText().toString();
        // The order of the checks decides the message: empty new password, then fewer than 6
        // characters, then empty confirm, then mismatch. Each failure focuses the field at fault.
        // The length counts untrimmed characters, so "abcde " with a trailing space has 6 and
        // passes, while six spaces fail as empty.
        if (newPassword == null || newPassword.trim().isEmpty() || newPassword.equals("null")) {
            new_password.requestFocus();
            showToast(getString(R.string.Please_enter_new_password));
            return false;
        }
        if (newPassword != null && !newPassword.trim().isEmpty()) {
            if (newPassword.length() < 6) {
                new_password.requestFocus();
                showToast(getString(R.string.password_length_should_be_more_than_6));
                return false;
            }
        }

        if (newConfirmPassword == null || newConfirmPassword.trim().isEmpty() || newConfirmPassword.equals("null")) {
            confirm_password.requestFocus();
            showToast(getString(R.string.Please_enter_confirm_password));
            return false;
        }

        if (newConfirmPassword != null && newPassword != null) {
            // The comparison is exact and case-sensitive, so "Secret1" against "secret1" fails.
            if (!newConfirmPassword.equals(newPassword)) {
                confirm_password.requestFocus();
                showToast(getString(R.string.confirm_password_not_match));
                return false;
            }
        }

        // This line is reached only after every check above has passed; for example, "abcdef" in
        // both fields gives length 6 and equal text, so the result is true.
        return (newConfirmPassword.length() >= 6 && newPassword.length() >= 6) && newConfirmPassword.equals(newPassword);
    }


    @Override
    public void onClick(View v) {
        // Unlike the Done action, this path does no connectivity check before starting the
        // request.
        if (v.getId() == R.id.submit) {
            if (validatePassword()) {
                try {
                    Helper.getInstance().openProgressWithoutText(PasswordChangeActivty.this);
                    // The request runs off the main thread, and changePasswordRequest closes the
                    // progress dialog opened just above.
                    new Thread(sendToServer).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showToast(final String toastmsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(PasswordChangeActivty.this, toastmsg);
            }
        });
    }

    Runnable sendToServer = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject params = new JSONObject();
                String URL;
                // Any login type other than MOBILE sends the id under "email" to the mail
                // endpoint.
                if (logintype != Values.LoginType.MOBILE) {
                    params.put("email", userid);
                    URL = Api.ApiChangeMailPassword();
                } else {
                    params.put("mobile", userid);
                    URL = Api.ApiChangeMobilePassword();
                }
                // The OTP comes from the intent, not from this screen; the password is read again
                // from the field rather than from newPassword.
                params.put("otp", otp);
                params.put("password", new_password.getText().toString());
                changePasswordRequest(ApiHelper.getInstance().requestServer(PasswordChangeActivty.this, params, URL));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Called on the worker thread, so all UI updates are posted to the main looper. getBoolean
     * throws if "success" is missing, and a null response also throws; both are caught and reported
     * to the user.
     */
    private void changePasswordRequest(final JSONObject object) {
        try {

            if (object.getBoolean("success")) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new_password.getText().clear();
                            confirm_password.getText().clear();
                            showToast(object.optString("message"));
                            // Opening login before finish means Back from the login screen does
                            // not return here.
                            Navigation.getInstance().login(PasswordChangeActivty.this);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getInstance().showToast(PasswordChangeActivty.this, object.optString("message"));
                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null reply or a missing "success" key, is reported as a
            // network problem; showToast posts it to the UI thread.
            showToast(getString(R.string.Check_network_connection));
        }
        // This runs after both branches and after a caught exception, so the progress dialog
        // closes whether the reply succeeded, failed or threw; it is called from the worker
        // thread.
        Helper.getInstance().closeProgressWithoutText(PasswordChangeActivty.this);
    }
}
