package com.torviro.troopim.activity.login.login.presenter;

/**
 * Checks the login form and sends it to the server, reporting back to the LoginView.
 */
public interface LoginPresenter {
    void login(String userId, String password, boolean isLdap);

    void onDestroy();
}
