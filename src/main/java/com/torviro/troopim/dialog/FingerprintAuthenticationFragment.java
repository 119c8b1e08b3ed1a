/*
 * Runs a fingerprint scan each time the sheet comes to the foreground and reports the outcome to
 * the owning screen through a Handler. setHandler should be called before the sheet resumes,
 * because the callbacks send nothing while the handler is null. onResume starts the scan with a
 * fresh CancellationSignal and onPause cancels it, so a paused sheet does not keep the sensor
 * listening. Failures and errors only change the status text, and a match does not dismiss the
 * sheet itself.
 */
package com.torviro.troopim.dialog;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.R;

/**
 * Bottom sheet that waits for an enrolled fingerprint. A match sends message 1 to the handler,
 * the cancel button sends message 2.
 */
public class FingerprintAuthenticationFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    Handler activityHandler;
    TextView fingerPrintStatus;
    CancellationSignal cancellationSignal;

    public void setHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_finger_print_authentication, container, false);
        fingerPrintStatus = contentView.findViewById(R.id.fingerPrintStatus);
        Button cancel = contentView.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        // Back presses and outside taps cannot close the sheet, so without a match the only way
        // out is the cancel button, which also sends message 2.
        setCancelable(false);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null manager means no fingerprint service; no scan starts and the status text stays as
        // laid out.
        FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager == null) {
            return;
        }
        // A new signal is needed on each resume because one that has been cancelled stays
        // cancelled.
        cancellationSignal = new CancellationSignal();
        // With a null crypto object, a match only proves an enrolled finger; it unlocks no key.
        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (activityHandler != null) {
                    activityHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                fingerPrintStatus.setText(R.string.Fingerprint_not_recognized);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // This also fires when onPause cancels the scan; only the text changes, and the
                // handler gets no message.
                fingerPrintStatus.setText(errString);
            }
        }, null);
    }

    @Override
    public void onPause() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dismiss();
            if (activityHandler != null) {
                activityHandler.sendEmptyMessage(2);
            }
        }
    }
}
