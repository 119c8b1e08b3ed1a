package com.torviro.troopim.listner;

/**
 * Taps on a zoomable call view.
 */
public interface TouchLisiners {

    void singleTap();

    void doubleTap();
}
