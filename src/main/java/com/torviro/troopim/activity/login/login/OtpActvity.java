/*
 * Collects a four-digit OTP for the user id taken from the launching intent and checks it against
 * either the mail or the mobile endpoint, chosen by the login type. Tapping submit checks
 * connectivity, then validateForm, then callTheApi builds the JSON body and passes the server
 * reply to getTheApiResponce. That method opens the password-change page on success or shows the
 * server's message. The stored theme preference decides dark or light styling before the layout is
 * inflated.
 */
package com.torviro.troopim.activity.login.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

public class OtpActvity extends AppBaseCompactActivity implements View.OnClickListener {
    EditText etIpAddress;
    ImageView submitImg;
    TextView ipaddressText;
    String user_id;
    int logintype;

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBundleData();
        // The theme must be set before setContentView so the inflated views pick it up; a missing
        // "theme" key reads as 0 and gives the light theme.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.serverconnect_ip_layout);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        etIpAddress = findViewById(R.id.etIpAddress);
        // The IP-address layout is reused for OTP entry: a numeric keyboard, the OTP hint and the
        // OTP label replace its defaults.
        etIpAddress.setInputType(InputType.TYPE_CLASS_NUMBER);
        etIpAddress.setHint(getString(R.string.Enter_OTP));
        submitImg = findViewById(R.id.submitImg);
        ipaddressText = findViewById(R.id.ipaddressText);
        ipaddressText.setText(getString(R.string.OTP_is_required));
        submitImg.setOnClickListener(this);

    }

    private void getBundleData() {

        // Without extras, user_id stays null and logintype stays 0, so callTheApi takes the email
        // branch.
        if (getIntent().getExtras() != null) {
            user_id = getIntent().getExtras().getString("user_id");
            logintype = getIntent().getExtras().getInt("login_type");
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submitImg) {
            if (Helper.getConnectivityStatus(this)) {
                if (validateForm()) {
                    callTheApi();
                }
            } else {
                showToast(getString(R.string.Check_network_connection));
            }

        }
    }

    private void callTheApi() {
        try {
            JSONObject params = new JSONObject();
            String URL;
            // Any login type other than MOBILE is treated as email, sending the id under "email"
            // to the mail endpoint.
            if (logintype != Values.LoginType.MOBILE) {
                params.put("email", user_id);
                URL = Api.ApiVerifyMailOtp();
            } else {
                params.put("mobile", user_id);
                URL = Api.ApiVerifyMobileOtp();
            }
            params.put("otp", etIpAddress.getText().toString());
            // The reply from requestServer goes straight to getTheApiResponce on the calling
            // thread; any JSON or request exception is only printed.
            getTheApiResponce(ApiHelper.getInstance().requestServer(OtpActvity.this, params, URL));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTheApiResponce(JSONObject responce) {
        try {
            // A null reply shows nothing; a reply whose "success" is false or missing shows its
            // "message".
            if (responce != null && responce.optBoolean("success")) {
                // The raw, untrimmed OTP text is forwarded with the id and login type; finish
                // removes this screen from the back stack.
                Navigation.getInstance().openPasswordChangePage(OtpActvity.this, user_id, logintype, etIpAddress.getText().toString());
                finish();
            } else {
                if (responce != null)
                    showToast(responce.optString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean validateForm() {
        String ip_address = etIpAddress.getText().toString();
        // Checks use the trimmed text, so " 1234 " passes while "123" or "12345" fails with the
        // invalid-OTP message. The literal text "null" counts as empty.
        if (ip_address == null || ip_address.trim().isEmpty() || ip_address.trim().equals("null")) {
            showToast(getString(R.string.OTP_is_required));
            return false;
        }
        if (ip_address != null && ip_address.trim().length() != 4) {
            showToast(getString(R.string.Enter_valid_otp_number));
            return false;
        }
        return true;
    }

    private void showToast(String toastmsg) {

        // Posted through runOnUiThread so the toast can be raised from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(OtpActvity.this, toastmsg);
            }
        });
    }
}
