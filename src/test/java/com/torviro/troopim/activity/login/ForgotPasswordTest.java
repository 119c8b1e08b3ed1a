/*
 * Runs forgot-password end to end against the stub server for two seeds that differ only in their
 * login modes. recover sends System.out to an in-memory log so the code the server prints can be
 * read back. It then walks the forgot-password, code and password-change screens, each started
 * from the intent the one before left, and ends with a login using the new password that must
 * reach restore. The @After method puts System.out back and stops the driver, using the fields
 * recover set.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.login.login.LoginActivity;
import com.torviro.troopim.activity.login.login.OtpActvity;
import com.torviro.troopim.activity.login.login.PasswordChangeActivty;

import org.junit.After;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Forgot password by email or, where the server offers login by mobile only, by mobile:
 * the code is sent, checked, the new password set, and login works with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private AppDriver app;
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private PrintStream out;

    @After
    public void stop() throws Exception {
        System.setOut(out);
        app.stop();
    }

    private static String next(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Starts the app on a server whose login modes are these, and recovers the password of this user. */
    private void recover(JSONArray loginModes, String user) throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("login_mode").put("login_model", loginModes);
        app = new AppDriver(seed);
        out = System.out;
        System.setOut(new PrintStream(serverLog, true)); // the stub server prints the code it "sends"
        LoginActivity login = app.openLogin();
        login.findViewById(R.id.forgotPassword).performClick();
        ForgotPasswordActivity forgot = AppDriver.start(ForgotPasswordActivity.class, AppDriver.nextScreen());
        ((EditText) forgot.findViewById(R.id.userId)).setText(user);
        forgot.findViewById(R.id.send).performClick();
        Intent otpIntent = AppDriver.nextScreen();
        assertEquals(OtpActvity.class.getName(), next(otpIntent));

        // The log holds every line the stub server printed since the redirect. Pattern.quote keeps
        // the dots of an email id literal. The digits of the first match are the code. The result
        // of find is not checked: with no match, group(1) throws IllegalStateException and the
        // test fails there.
        Matcher code = Pattern.compile("OTP for " + Pattern.quote(user) + ": (\\d+)").matcher(serverLog.toString());
        code.find();
        OtpActvity otp = AppDriver.start(OtpActvity.class, otpIntent);
        ((EditText) otp.findViewById(R.id.etIpAddress)).setText(code.group(1));
        otp.findViewById(R.id.submitImg).performClick();
        PasswordChangeActivty change = AppDriver.start(PasswordChangeActivty.class, AppDriver.nextScreen());
        ((EditText) change.findViewById(R.id.member_apply_new_password)).setText("newpass1");
        ((EditText) change.findViewById(R.id.confirm_password)).setText("newpass1");
        change.findViewById(R.id.submit).performClick();
        Intent back = AppDriver.nextScreen();
        assertEquals(LoginActivity.class.getName(), next(back));

        // The login screen is started from the intent the password change returned, so the test
        // logs in on the screen the flow comes back to.
        assertEquals(RestoreActivity.class.getName(), next(app.login(AppDriver.start(LoginActivity.class, back), user, "newpass1")));
    }

    @Test
    public void codeByEmailSetsANewPassword() throws Exception {
        // Both modes are offered here, and the user id is an email address.
        recover(new JSONArray().put(1).put(2), "bob@stub.works");
    }

    @Test
    public void codeByMobileSetsANewPassword() throws Exception {
        recover(new JSONArray().put(2), "5550002"); // the server offers login by mobile only
    }
}
