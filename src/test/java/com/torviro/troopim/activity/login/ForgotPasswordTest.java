package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.login.login.LoginActivity;
import com.torviro.troopim.activity.login.login.OtpActvity;
import com.torviro.troopim.activity.login.login.PasswordChangeActivty;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Job 3: forgot password by email: the code is sent, checked, the new password set, and login
 * works with it.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private AppDriver app;
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
        out = System.out;
        System.setOut(new PrintStream(serverLog, true)); // the stub server prints the code it "sends"
    }

    @After
    public void stop() throws Exception {
        System.setOut(out);
        app.stop();
    }

    private static String next(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void codeByEmailSetsANewPassword() throws Exception {
        LoginActivity login = app.openLogin();
        login.findViewById(R.id.forgotPassword).performClick();
        ForgotPasswordActivity forgot = AppDriver.start(ForgotPasswordActivity.class, AppDriver.nextScreen());
        ((EditText) forgot.findViewById(R.id.userId)).setText("bob@stub.works");
        forgot.findViewById(R.id.send).performClick();
        Intent otpIntent = AppDriver.nextScreen();
        assertEquals(OtpActvity.class.getName(), next(otpIntent));

        Matcher code = Pattern.compile("OTP for bob@stub.works: (\\d+)").matcher(serverLog.toString());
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

        assertEquals(RestoreActivity.class.getName(), next(app.login(AppDriver.start(LoginActivity.class, back), "bob@stub.works", "newpass1")));
    }
}
