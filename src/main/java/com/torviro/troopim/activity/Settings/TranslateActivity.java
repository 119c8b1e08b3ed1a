/*
 * Activity that only calls the superclass onCreate, setting no layout or behavior of its own.
 */
package com.torviro.troopim.activity.Settings;

import android.app.Activity;
import android.os.Bundle;

public class TranslateActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
