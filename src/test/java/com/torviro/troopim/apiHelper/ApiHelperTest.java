package com.torviro.troopim.apiHelper;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * An API call goes to the server the app is configured with and its answer comes back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiHelperTest {

    @Test
    public void requestReachesTheConfiguredServer() throws Exception {
        StubServer server = new StubServer(0);
        try {
            AppSocket.LOCAL_CONFIG_PATH = server.url();
            JSONObject reply = ApiHelper.getInstance().requestServer(RuntimeEnvironment.getApplication(), new JSONObject(), Api.ApiLoginModel());
            assertTrue(reply.optBoolean("success"));
            assertTrue(reply.has("login_mode"));
        } finally {
            server.stop();
        }
    }
}
