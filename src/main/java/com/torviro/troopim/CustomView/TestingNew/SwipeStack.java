package com.torviro.troopim.CustomView.TestingNew;

/**
 * The listeners of a swipeable stack of views (VerticalViewPager uses them).
 */
public class SwipeStack {

    public interface SwipeStackListener {
        void onStackEmpty();
    }

    public interface SwipeProgressListener {
        void onSwipeProgress(int position, float progress);
    }
}
