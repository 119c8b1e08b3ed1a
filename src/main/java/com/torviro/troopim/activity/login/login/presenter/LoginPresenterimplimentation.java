/*
 * Validates the two login fields on the caller's thread, sends the request from a new thread, and
 * delivers the outcome to the view on the main looper. The view reference is the only shared
 * state. onDestroy clears it, and both login and onLoginReply check it, so a reply that arrives
 * after the screen is gone is dropped. The constructor requires the view to also be a Context.
 */
package com.torviro.troopim.activity.login.login.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.login.login.view.LoginView;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;

import org.json.JSONObject;

public class LoginPresenterimplimentation implements LoginPresenter {

    private LoginView loginView;
    private final Context context;

    public LoginPresenterimplimentation(LoginView loginView) {
        this.loginView = loginView;
        // The cast throws ClassCastException unless the view is a Context. The application context
        // outlives the screen, so strings can still be read after onDestroy.
        this.context = ((Context) loginView).getApplicationContext();
    }

    /**
     * Empty fields are reported with the screen's own message; otherwise the form goes to the
     * server on a worker thread, since requestServer blocks until the reply comes, and the reply
     * comes back on the main thread.
     */
    @Override
    public void login(final String userId, final String password, final boolean isLdap) {
        if (loginView == null) {
            return;
        }
        // A user id that is blank after trimming fails. The password is not trimmed, so a password
        // of only spaces passes.
        if (userId == null || userId.trim().isEmpty()) {
            loginView.loginError(context.getString(R.string.Email_is_required));
            return;
        }
        if (password == null || password.isEmpty()) {
            loginView.loginError(context.getString(R.string.Password_is_required));
            return;
        }
        loginView.showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                try {
                    JSONObject params = new JSONObject();
                    params.put(userId.contains("@") ? "email" : "mobile", userId.trim());
                    params.put("password", password);
                    params.put("is_ldap", isLdap ? 1 : 0);
                    response = ApiHelper.getInstance().requestServer(context, params, Api.LoginApi());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed request leaves the response null, which onLoginReply reports as the
                // generic error.
                final JSONObject reply = response;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onLoginReply(reply);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the main thread, where the screen may move on.
     */
    private void onLoginReply(JSONObject response) {
        if (loginView == null) {
            return;
        }
        loginView.hideProgress();
        // optBoolean gives false when "success" is missing, so such a reply falls through to the
        // message checks.
        if (response != null && response.optBoolean("success")) {
            loginView.storeUserData(response);
        } else if (response != null && !response.optString("message").isEmpty()) {
            loginView.loginError(response.optString("message"));
        } else {
            loginView.loginError(context.getString(R.string.Something_went_wrong));
        }
    }

    @Override
    public void onDestroy() {
        // This only drops the view. A request already in flight still runs, and its reply is
        // ignored.
        loginView = null;
    }
}
