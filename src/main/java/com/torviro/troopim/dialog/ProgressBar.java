/*
 * Builds the dialog's view in code rather than from a layout: a horizontal row with a spinner
 * followed by the text.
 */
package com.torviro.troopim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torviro.troopim.R;

/**
 * The app's blocking "please wait" dialog: a spinner with a line of text, not cancellable.
 */
public class ProgressBar extends Dialog {

    public ProgressBar(Context context) {
        super(context, R.style.setPinDialogStyle);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // This is 16 dp in pixels; at a density of 2.0 it gives 32 px on every side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new android.widget.ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.Please_wait);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        setCancelable(false);
    }
}
