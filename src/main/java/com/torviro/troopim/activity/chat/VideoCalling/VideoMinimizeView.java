/*
 * A RelativeLayout with no behaviour of its own; both constructors pass straight to the
 * superclass, and the two-argument one is used when inflated from XML.
 */
package com.torviro.troopim.activity.chat.VideoCalling;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The minimized (floating) view of a video call.
 */
public class VideoMinimizeView extends RelativeLayout {

    public VideoMinimizeView(Context context) {
        super(context);
    }

    public VideoMinimizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
