package com.torviro.troopim.service;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;

/**
 * Blank screen kept under the full-screen call view, so that the app stays in front (and turns with
 * the device) while the call is shown. Message 1 on HandlerHolder.dummyViewerActivity closes it.
 */
public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HandlerHolder.dummyViewerActivity = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    finish();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        HandlerHolder.dummyViewerActivity = null;
        super.onDestroy();
    }
}
