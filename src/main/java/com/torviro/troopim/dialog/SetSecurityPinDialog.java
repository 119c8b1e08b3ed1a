/*
 * Dialog that asks the user to type a numeric PIN twice. On success it sends the PIN string to the
 * activity's Handler as message 1 and closes. The cancel button and a system cancel (back press or
 * outside tap) both close it and send message 2. Its width is set to 90 percent of the screen, and
 * the keyboard is forced open when either field gains focus.
 */
package com.torviro.troopim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;

public class SetSecurityPinDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    EditText pin;
    EditText confirmPin;
    Button pinCancel;
    Button pinConfirm;
    Context context;
    Handler activityHandler;

    public SetSecurityPinDialog(Context context, Handler activityHandler) {
        // The dialog style is fixed here; the context is kept for reading the screen metrics in
        // onCreate.
        super(context, R.style.setPinDialogStyle);
        this.context = context;
        this.activityHandler = activityHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_security_pin);
        //init all views whicjh are inside dialog view
        pin = (EditText) findViewById(R.id.pin);
        confirmPin = (EditText) findViewById(R.id.confirmPin);
        pinCancel = (Button) findViewById(R.id.pinCancel);
        pinConfirm = (Button) findViewById(R.id.pinConfirm);
        //set click listners
        pinCancel.setOnClickListener(this);
        pinConfirm.setOnClickListener(this);
        //set the width of the dialog to 90 percent of device width
        getWindow().getAttributes().width = (int) (getDeviceMetrics(context).widthPixels * 0.9);
        //showing the keypad when on focused method is going to call
        pin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // ALWAYS_VISIBLE keeps the soft keyboard open while the PIN fields have focus,
                    // so the user can type at once.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        confirmPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Routes back presses and outside taps through onCancel, so the activity gets code 2 just
        // as it does from the Cancel button.
        setOnCancelListener(this);
    }

    /**
     * this method is for getting device width and height
     *
     * @param context
     * @return
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        // Fills the metrics from the default display through the window service; being static it
        // works with any context, such as the one the constructor stored.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pinCancel:
                // dismiss() does not fire the cancel listener, so message 2 is sent once here and
                // not again from onCancel.
                dismiss();
                activityHandler.sendEmptyMessage(2);
                break;
            case R.id.pinConfirm:
                setPin();
                break;
            default:
                break;
        }
    }

    /**
     * validates the entered pin and its confirmation before passing the pin on
     */
    public void setPin() {
        try {
            // The checks run in order, and the first failure shows its toast and focuses the field
            // concerned. For example "123" stops at the length check whatever the confirmation
            // holds, and a PIN Helper.isNumeric rejects stops before the two fields are compared.
            if (pin.getText().toString().length() == 0) {
                ToastUtil.getInstance().showToast(getContext(), "Enter pin");
                pin.requestFocus();
            } else if (pin.getText().toString().length() < 4) {
                ToastUtil.getInstance().showToast(getContext(), "Pin length should be more than 4");
                pin.requestFocus();
            } else if (confirmPin.getText().toString().length() == 0) {
                ToastUtil.getInstance().showToast(getContext(), "Confirm pin");
                confirmPin.requestFocus();
            } else if (!Helper.isNumeric(pin.getText().toString())) {
                ToastUtil.getInstance().showToast(getContext(), "Pin should be numeric");
                pin.requestFocus();
            } else if (!pin.getText().toString().equals(confirmPin.getText().toString())) {
                ToastUtil.getInstance().showToast(getContext(), "pin not matched");
                confirmPin.requestFocus();
            } else if (pin.getText().toString().equals(confirmPin.getText().toString())) {
                // The PIN travels as the message's obj string under code 1, and the dialog closes
                // after it is posted.
                activityHandler.obtainMessage(1, pin.getText().toString()).sendToTarget();
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dismiss();
        activityHandler.sendEmptyMessage(2);
    }
}
