/*
 * Forwards each interactor callback to the screen, hiding the screen's progress before passing on
 * an error or success. Callbacks are ignored while the screen reference is null.
 */
package com.torviro.troopim.activity.signup.presenter;

import com.torviro.troopim.activity.signup.ineractor.SignupInteractor;

import org.json.JSONObject;

/**
 * Passes the signup interactor's results on to the screen.
 */
public class SignupPresenterImplimentation implements SignupInteractor.OnSignupFinishedListener {

    private SignupInteractor.OnSignupFinishedListener signupView;

    public SignupPresenterImplimentation(SignupInteractor.OnSignupFinishedListener signupView) {
        this.signupView = signupView;
    }

    /**
     * Returns false, the form's failed check, after the screen has been told.
     */
    @Override
    public boolean signUpError(String error, int code) {
        if (signupView != null) {
            signupView.hideProgress();
            signupView.signUpError(error, code);
        }
        // Returns false even when no screen is set, so the caller's check fails either way.
        return false;
    }

    @Override
    public void onSuccess(JSONObject response) {
        if (signupView != null) {
            signupView.hideProgress();
            signupView.onSuccess(response);
        }
    }

    @Override
    public void hideProgress() {
        if (signupView != null) {
            signupView.hideProgress();
        }
    }
}
