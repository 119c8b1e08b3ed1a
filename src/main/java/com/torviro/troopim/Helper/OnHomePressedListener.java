/*
 * Callback contract with one method for a Home press and one for a long Home press.
 */
package com.torviro.troopim.Helper;

public interface OnHomePressedListener {
    void onHomePressed();

    void onHomeLongPressed();
}
