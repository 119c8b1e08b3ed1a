package com.torviro.troopim.CustomView;

/**
 * Told by a Scrollable container when its vertical scroll offset changes.
 */
public interface ObservableScrollViewCallbacks {

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);
}
