package com.torviro.troopim.dialog;

import android.app.Dialog;
import android.content.Context;

import com.torviro.troopim.R;

/**
 * The blocking progress dialog without text: a spinner only, not cancellable.
 */
public class ProgressBarNew extends Dialog {

    public ProgressBarNew(Context context) {
        super(context, R.style.setPinDialogStyle);
        setContentView(new android.widget.ProgressBar(context));
        setCancelable(false);
    }
}
