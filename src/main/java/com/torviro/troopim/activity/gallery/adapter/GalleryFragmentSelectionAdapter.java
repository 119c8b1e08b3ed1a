/*
 * Supplies the three gallery tabs to a ViewPager: getItem builds a new media, documents or links
 * fragment for a position, each given the activity's handler, and getPageTitle reads the matching
 * label through the app-wide context held in AppSocket.
 */
package com.torviro.troopim.activity.gallery.adapter;

import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.fragment.DocsFragment;
import com.torviro.troopim.activity.gallery.fragment.LinksFragment;
import com.torviro.troopim.activity.gallery.fragment.MediaFragment;
import com.torviro.troopim.socket.AppSocket;

/**
 * The conversation gallery's tabs: media, documents and links. Each tab reports taps to the
 * activity's handler.
 */
public class GalleryFragmentSelectionAdapter extends FragmentPagerAdapter {
    private final Handler activityHandler;

    public GalleryFragmentSelectionAdapter(FragmentManager fm, Handler activityHandler) {
        super(fm);
        this.activityHandler = activityHandler;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return DocsFragment.newInstance(activityHandler);
            case 2:
                return LinksFragment.newInstance(activityHandler);
            // Position 0, and any position other than 1 or 2, falls through to the media tab.
            default:
                return MediaFragment.newInstance(activityHandler);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by position, so their order must match getItem's cases; a position
        // outside 0 to 2 would throw ArrayIndexOutOfBoundsException, which getCount's 3 keeps from
        // being asked for.
        int[] titles = {R.string.Media, R.string.Documents, R.string.Links};
        return AppSocket.context.getString(titles[position]);
    }
}
