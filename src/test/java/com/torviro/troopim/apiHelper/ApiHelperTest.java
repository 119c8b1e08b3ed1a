package com.torviro.troopim.apiHelper;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.login.ForgotPasswordActivity;
import com.torviro.troopim.activity.login.login.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An API call goes to the server the app is configured with and its answer comes back to the caller:
 * the login screen asks the server for its login modes at each start.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    @Test
    public void loginScreenGetsTheConfiguredServersLoginModes() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("login_mode").put("login_model", new JSONArray().put(2));
        AppDriver app = new AppDriver(seed);
        try {
            LoginActivity login = app.openLogin();
            AppDriver.settle(2000); // the server's answer arrives
            login.findViewById(R.id.forgotPassword).performClick();
            ForgotPasswordActivity forgot = AppDriver.start(ForgotPasswordActivity.class, AppDriver.nextScreen());
            assertEquals(forgot.getString(R.string.mobile), ((TextView) forgot.findViewById(R.id.userId)).getHint().toString()); // the one mode: mobile
        } finally {
            app.stop();
        }
    }
}
