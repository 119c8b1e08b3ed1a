package com.torviro.troopim.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.socket.AppSocket;

/**
 * Blocks the app with the server's notice: an app update (types 1 and 3, with a button to the
 * store) or server maintenance (type 2), until the maintenance ends (what 1 on
 * HandlerHolder.serverMaintananceHandler, asked again when the network is back, what 3). A notice that is not cancelable closes the app on back.
 */
public class ServerUpdateActivity extends AppBaseCompactActivity {
    boolean cancelable;

    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                finish();
            } else if (msg.what == 3) {
                // the network is back: ask the server whether the maintenance is over
                ((AppSocket) getApplication()).servercheck.call();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_update_layout);
        String text = getIntent().getStringExtra("text");
        int type = getIntent().getIntExtra("type", 2);
        cancelable = getIntent().getBooleanExtra("cancelable", false);
        ((TextView) findViewById(R.id.tvUpdateMessage)).setText(text);
        Button update = findViewById(R.id.btnUpdate);
        if (type == 2) {
            update.setVisibility(View.GONE);
            HandlerHolder.serverMaintananceHandler = uiHandler;
        } else {
            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        if (cancelable) {
            super.onBackPressed();
        } else {
            finishAffinity();
        }
    }

    @Override
    protected void onDestroy() {
        if (HandlerHolder.serverMaintananceHandler == uiHandler) {
            HandlerHolder.serverMaintananceHandler = null;
        }
        super.onDestroy();
    }
}
