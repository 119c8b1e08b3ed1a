package com.torviro.troopim.CustomView;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * getHeaderId maps each item position to a header, and the header callbacks create and bind that
 * header's view.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * Return the id of the header that the item at the given position belongs to.
     *
     * @param position represents the item index in the list
     * @return long. id of the header
     */
    long getHeaderId(int position);

    /**
     * Create ViewHolder to display your header
     *
     * @param parent to inflate your header view
     * @return VH extends ViewHolder
     */
    VH onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * Bind a view to the previously created ViewHolder
     *
     * @param holder the header ViewHolder to bind
     * @param position the item index in the list
     */
    void onBindHeaderViewHolder(VH holder, int position);

    /**
     * Same signature as RecyclerView.Adapter's method, so an adapter subclass satisfies it with no
     * extra code.
     */
    int getItemCount();
}
