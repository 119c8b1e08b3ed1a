package com.torviro.troopim.listner;

/**
 * A tap on a RecyclerView row, handed from the adapter to the screen that hosts the list.
 */
public interface RecylecrItemClickListner {

    void onRecylerItemClick(int position);
}
