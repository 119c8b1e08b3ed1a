/*
 * Shows a two-button confirmation dialog sized to 90% of the screen width and reports the choice
 * to the activity through its Handler. Either button dismisses the dialog first and then sends an
 * empty message, code 6 for confirm and 7 for cancel, leaving the response to the handler's owner.
 */
package com.torviro.troopim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.torviro.troopim.R;

public class SetFingerPrintAcknowledgementDialog extends Dialog implements View.OnClickListener {

    Button pinCancel,pinConfirm;
    Context context;
    Handler activityHandler;
    /**
     * The handler must be non-null, since both button clicks send to it.
     */
    public SetFingerPrintAcknowledgementDialog(Context context, Handler activityHandler) {
        super(context,R.style.setPinDialogStyle);
        this.context = context;
        this.activityHandler = activityHandler;
    }
    //to initialize the views with dialog_layout_finger_print_acknowledgmennt
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout_finger_print_acknowledgmennt);
        pinCancel = findViewById(R.id.pinCancel);
        pinConfirm = findViewById(R.id.pinConfirm);
        DisplayMetrics displayMetrics = getDeviceMetrics(context);
        // E.g. a 1080 px wide screen gives a 972 px dialog; the cast drops any fraction.
        getWindow().getAttributes().width = (int) (displayMetrics.widthPixels * 0.90);
        pinCancel.setOnClickListener(this);
        pinConfirm.setOnClickListener(this);
    }

    /**
     * Fills the metrics from the default display of the given context's WindowManager service.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
//To on click the button
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pinCancel:
                dismiss();
                activityHandler.sendEmptyMessage(7);
                break;
            case R.id.pinConfirm:
                dismiss();
                activityHandler.sendEmptyMessage(6);
                break;
        }
    }
}
