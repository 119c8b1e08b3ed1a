package com.torviro.troopim.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity;
import com.torviro.troopim.socket.AppSocket;

/**
 * Base for app screens. It applies the stored theme, may prompt a key export, brings
 * TrumpetActivity forward while it is active, and reports touches to applicationHandler.
 */
public class AppBaseCompactActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 1 selects dark; any other value selects light. Night mode is set to match.
        if(AppSocket.sharedPreferences.getInt("theme",0)==1){
            this.setTheme(R.style.DarkTheme);

        }else{
            this.setTheme(R.style.LightTheme);
        }

        if(AppSocket.sharedPreferences.getInt("theme",0)==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        boolean keyStatus = AppSocket.sharedPreferences.getBoolean("SHOW_EXPORT_KEY_DIALOG", false);
        // The export dialog opens on every creation while SHOW_EXPORT_KEY_DIALOG is false and
        // encryptionType is 2.
        if(!keyStatus && AppSocket.encryptionType==2 ){
            //export key-dialog
            Navigation.getInstance().openKeyExportDialog(this);
        }
    }

    @Override
    protected void onResume() {
        // While the trumpet service or activity is active, resuming any subclass brings
        // TrumpetActivity to the front.
        if(HandlerHolder.trumpetService!=null || TrumpetActivity.isActive){
            Intent callPreview =new Intent(this, TrumpetActivity.class);
            startActivity(callPreview);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        if(HandlerHolder.applicationHandler!=null){
                HandlerHolder.applicationHandler.obtainMessage(2005).sendToTarget();
        }
        super.onBackPressed();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event sends 2005. ACTION_UP also sends 2004 after it.
        if(HandlerHolder.applicationHandler!=null){
                HandlerHolder.applicationHandler.obtainMessage(2005).sendToTarget();
        }
        if(ev.getAction()==MotionEvent.ACTION_UP){
            if(HandlerHolder.applicationHandler!=null){
                HandlerHolder.applicationHandler.obtainMessage(2004).sendToTarget();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
