package com.torviro.troopim.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torviro.troopim.R;

/**
 * Tells the user that a permission was denied for good and offers the app's settings page:
 * Accept() on the positive button, cancel() on the negative one or on back.
 */
public class PermissionDialog extends AlertDialog {

    public interface DialgActionsListener {
        void Accept();

        void cancel();
    }

    public PermissionDialog(Context context, String permission, final DialgActionsListener listener) {
        super(context);
        setMessage(context.getString(R.string.permission_needed_in_settings, permission));
        setButton(BUTTON_POSITIVE, context.getString(R.string.Settings), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.Accept();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.CANCEL), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.cancel();
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.cancel();
            }
        });
    }
}
