/*
 * Receives the PhotoFilter picked in a filter list.
 */
package com.torviro.troopim.imageEditing.fragments.Listeners;

import ja.burhanrashid52.photoeditor.PhotoFilter;

public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
