package com.torviro.troopim.listner;

import android.view.MenuItem;

/**
 * The item chosen in a popup menu that Helper shows for a screen.
 */
public interface PopUpMenuClickListner {

    void onOptionSelect(MenuItem item);
}
