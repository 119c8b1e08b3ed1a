/*
 * Contract for submitting a company sign-up: signUp takes the form fields plus the presenter to
 * report to, and the listener lists the error, success and hide-progress callbacks.
 */
package com.torviro.troopim.activity.signup.ineractor;

import android.content.Context;

import com.torviro.troopim.activity.signup.presenter.SignupPresenterImplimentation;

import org.json.JSONObject;

public interface SignupInteractor{
    void signUp(final String companyName,final String userName, final String email, final String mobile, final String password, final String confirmpassword,final String fullMobile,final boolean acceptTermsAndPolicy, final SignupPresenterImplimentation listener, final Context context);

    interface OnSignupFinishedListener{

        /**
         * The returned boolean is what validation passes back as its own result; the int code
         * identifies the failing field or failure kind.
         */
        boolean signUpError(String error, int code);
        void onSuccess(JSONObject response);
        void hideProgress();
    }
}
