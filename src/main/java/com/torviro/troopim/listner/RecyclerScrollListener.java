package com.torviro.troopim.listner;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView scroll listener that tells the scroll direction: onScrollDown for dy > 0,
 * onScrollUp for dy < 0, and onScroll for every scroll.
 */
public abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy > 0) {
            onScrollDown();
        } else if (dy < 0) {
            onScrollUp();
        }
        onScroll(recyclerView, dx, dy);
    }

    public abstract void onScrollDown();

    public abstract void onScrollUp();

    public abstract void onScroll(RecyclerView recyclerView, int dx, int dy);
}
