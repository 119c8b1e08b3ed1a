package com.torviro.troopim.activity.login.login.view;

import org.json.JSONObject;

/**
 * The login screen as its presenter sees it.
 */
public interface LoginView {
    void showProgress();

    void hideProgress();

    /**
     * Called with the server's reply to a successful login.
     */
    void storeUserData(JSONObject responseObject);

    void loginError(String error_message);

    void navigateToRestore();
}
