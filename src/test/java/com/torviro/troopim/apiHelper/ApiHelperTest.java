package com.torviro.troopim.apiHelper;

import static org.junit.Assert.assertEquals;

import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.socket.AppSocket;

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
            app.openLogin();
            AppDriver.waitFor(() -> "[2]".equals(String.valueOf(AppSocket.loginModelArray)));
            assertEquals(2, AppSocket.loginModelArray.getInt(0));
        } finally {
            app.stop();
        }
    }
}
