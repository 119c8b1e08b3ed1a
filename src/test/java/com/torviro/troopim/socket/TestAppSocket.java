package com.torviro.troopim.socket;

import com.torviro.troopim.activity.login.AppDriver;

/**
 * The app's Application as a new process starts it in each test: the statics that outlive
 * Robolectric's application (database handles, socket) are let go before AppSocket.onCreate
 * reads them, so no test runs on an earlier test's database.
 */
public class TestAppSocket extends AppSocket {
    @Override
    public void onCreate() {
        context = this;   // the table classes read it when they first load
        try {
            AppDriver.newInstall();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
