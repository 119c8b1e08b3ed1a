/*
 * Each method returns without showing anything when its context, message or view is null. The
 * resource overload resolves the string at once and then delegates to the string overload.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows short messages. Toasts are posted to the main looper, so callers on worker threads may use it too.
 */
public class ToastUtil {
    private static ToastUtil toastUtil;

    public static synchronized ToastUtil getInstance() {
        if (toastUtil == null) {
            toastUtil = new ToastUtil();
        }
        return toastUtil;
    }

    public void showToast(final Context context, final String message) {
        if (context == null || message == null) return;
        // The toast is posted even when the caller is already on the main thread, so it appears
        // only after the caller's current work returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(Context context, int messageRes) {
        if (context != null) showToast(context, context.getString(messageRes));
    }

    public void showSnackBar(View view, String message) {
        // Unlike showToast, the snackbar is built on the calling thread, so this must be called on
        // the main thread.
        if (view != null && message != null) Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }
}
