/*
 * Checks the sign-up fields in a fixed order, reports the first failure to the presenter with a
 * numeric code, and when all pass builds a JSON body and posts it to the register-company endpoint
 * on a new thread. handleResponse turns the server reply into onSuccess or signUpError. formData
 * is an instance field shared by signUp and its worker thread, and it is reset only when the
 * request throws.
 */
package com.torviro.troopim.activity.signup.ineractor;

import android.content.Context;

import com.torviro.troopim.Helper.Constants;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.signup.presenter.SignupPresenterImplimentation;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class SignupInteractorImplimentation implements SignupInteractor{


    /**
     * put replaces each key, so a repeated signUp overwrites the previous values in this same
     * object.
     */
    JSONObject formData = new JSONObject();

    /**
     * Codes name the field: 0 company, 1 user name, 3 mobile, 2 email, 11 password, 12
     * confirmation, 13 terms. It returns signUpError's result for the first failure, or true when
     * every check passes.
     */
    public boolean validateForm(String companyName,String userName, String email, String mobileno, String password, String confirmpassword,boolean acceptTermsAndPolicy, SignupPresenterImplimentation listener) {
        if(companyName==null || companyName.length()==0) {
            return listener.signUpError(AppSocket.context.getString(R.string.Please_enter_your_company_name), 0);
        }
        if (userName == null || userName.length() == 0) {

            return listener.signUpError(AppSocket.context.getString(R.string.Username_is_required), 1);
        } else if (!Helper.isValidName(userName)) {
            return listener.signUpError("Enter valid name", 1);
        }
        else if (mobileno == null || mobileno.length() == 0) {
            return listener.signUpError(AppSocket.context.getString(R.string.Please_enter_mobile_number), 3);
        }
        else if (email == null || email.length() == 0) {
            return listener.signUpError(AppSocket.context.getString(R.string.Email_is_required), 2);
        }
        else if (!Helper.validEmail(email)) {
            return listener.signUpError(AppSocket.context.getString(R.string.Please_enter_a_valid_email), 2);
        }
        else if (password == null || password.length() == 0) {
            return listener.signUpError(AppSocket.context.getString(R.string.Password_is_required), 11);
        }
        else if (password != null && !password.trim().isEmpty() && password.trim().length() < 6) {
            return listener.signUpError(AppSocket.context.getString(R.string.Password_should_be_minimum_6_characters_long), 11);
        }
        else if (confirmpassword == null || confirmpassword.length() == 0) {
            return listener.signUpError(AppSocket.context.getString(R.string.confirm_password_not_match), 12);
        }
        else if (confirmpassword.length()<6 || !confirmpassword.equals(password)) {
            return listener.signUpError(AppSocket.context.getString(R.string.confirm_password_not_match), 12);
        }
        else if (!acceptTermsAndPolicy) {
            return listener.signUpError(AppSocket.context.getString(R.string.Please_agree_legal_policy_terms_to_continue), 13);
        }else {
            return true;
        }
    }

    /**
     * full_mobile is not validated here; a null value throws before the thread starts, and the
     * outer catch only prints it.
     */
    @Override
    public void signUp(final String companyName,final String userName, final String email, final String mobile, final String password, final String confirmpassword,String full_mobile,final boolean acceptTermsAndPolicy, final SignupPresenterImplimentation listener, final Context context) {
        try {
            if (validateForm(companyName,userName,email,mobile,password,confirmpassword,acceptTermsAndPolicy,listener)) {

                formData.put("token", Constants.API_SECURITY_KEY);
                formData.put("user_name", userName);
                formData.put("user_email", email);
                // Parentheses, hyphens and spaces are removed, so "(555) 123-4567" is sent as
                // "5551234567"; the full number below is stripped the same way.
                formData.put("user_mobile",  mobile.replace("(", "").replace(")", "").replace("-", "").replace(" ", ""));
                formData.put("company_name", companyName);
                formData.put("password", password);
                formData.put("user_full_mobile",full_mobile.replace("(", "").replace(")", "").replace("-", "").replace(" ", ""));


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Callbacks from here reach the presenter on this worker thread, not
                            // the main thread.
                            JSONObject response = ApiHelper.getInstance().requestServer(context, formData, Api.ApiNewRegisterCompany());
                            handleResponse(response, listener);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Cleared so a failed attempt leaves no stale fields, and the
                            // presenter gets the generic code 10.
                            formData = new JSONObject();
                            listener.signUpError("Fail to signup", 10);
                        }
                    }
                }).start();


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 20 passes the whole response JSON as the message; other replies pass their message or a
     * generic string, both with code 10. getBoolean throws when success is missing or not a
     * boolean, and then no callback runs.
     */
    public void handleResponse(JSONObject response, SignupPresenterImplimentation listener){
        try {
            if (response != null && response.getBoolean("success")) {
                listener.onSuccess(response);
            }
            else if(response!=null && response.optInt("errorCode")==20){
                listener.signUpError(response.toString(),20);
            }
            else if(response!=null) {
                listener.signUpError(response.optString("message"), 10);
            }else{
                listener.signUpError(AppSocket.context.getString(R.string.Something_went_wrong), 10);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
