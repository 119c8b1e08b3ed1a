package com.torviro.troopim.listner;

/**
 * A chosen item (a menu item id or a row position), handed from a view to its screen.
 */
public interface ItemClickListener {

    void onItemClickListener(int position);
}
