// Stand-in for the SwipeLayout library's com.daimajia.swipe.adapters.RecyclerSwipeAdapter (its AAR is not served
// for AndroidX). Only the members the app calls: a recycled row's SwipeLayout is closed when it is bound again.
package com.daimajia.swipe.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract int getSwipeLayoutResourceId(int position);

    protected final ItemManager mItemManger = new ItemManager();

    public class ItemManager {
        public void bindView(View view, int position) {
            int id = getSwipeLayoutResourceId(position);
            View swipe = id != 0 ? view.findViewById(id) : null;
            if (swipe instanceof SwipeLayout) ((SwipeLayout) swipe).close();
        }
    }
}
