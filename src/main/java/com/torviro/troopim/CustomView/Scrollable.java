package com.torviro.troopim.CustomView;

import android.view.ViewGroup;

/**
 * Lets callers read and set a container's vertical scroll offset without knowing its concrete
 * type.
 */
public interface Scrollable {
    /**
     * Return current scrollY, which represents a scroll offset of the scrollable view.
     *
     * @return Current scrollY.
     */
    int getCurrentScrollY();

    void scrollVerticallyTo(int y);

    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
}
