package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MFAActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Job 4: with MFA on for the company, the first login sets a PIN and the next login asks for it;
 * a PIN sent by email can be sent again; a forgotten PIN is reset with the password.
 */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private AppDriver app;
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    /** The company turns MFA on, of this type (1 a PIN the user sets, 2 a PIN sent by email); Bob may have a PIN already. */
    private MFAActivity login(int type, String bobPin) throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("mfa").getJSONObject("applied_for").put("mobile", 1);
        seed.getJSONObject("mfa").getJSONObject("type").put("value", type);
        seed.getJSONArray("users").getJSONObject(1).put("mfa_pin", bobPin);
        app = new AppDriver(seed);
        System.setOut(new PrintStream(serverLog, true)); // the stub server prints the codes it "sends"
        Intent mfaIntent = app.login(app.openLogin(), "bob@stub.works", "bob123");
        assertEquals(MFAActivity.class.getName(), mfaIntent.getComponent().getClassName());
        return AppDriver.start(MFAActivity.class, mfaIntent);
    }

    @After
    public void stop() throws Exception {
        System.setOut(out);
        app.stop();
    }

    private static void enterPin(MFAActivity mfa, String pin) {
        int[] digits = {R.id.etFirstDigit, R.id.etSecondDigit, R.id.etThirdDigit, R.id.etFourthDigit};
        for (int i = 0; i < 4; i++) ((EditText) mfa.findViewById(digits[i])).setText(pin.substring(i, i + 1));
        mfa.findViewById(R.id.tvVerifyButton).performClick();
    }

    private String lastCode() throws Exception {
        String code = null;
        for (int i = 0; i < 50 && code == null; i++, AppDriver.settle(100)) {
            for (Matcher m = Pattern.compile("MFA code for user 2: (\\d+)").matcher(serverLog.toString()); m.find(); ) code = m.group(1);
        }
        serverLog.reset();
        return code;
    }

    @Test
    public void pinSetAtFirstLoginIsAskedAtTheNext() throws Exception {
        enterPin(login(1, ""), "2468");
        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());

        MFAActivity second = AppDriver.start(MFAActivity.class, app.login(app.openLogin(), "bob@stub.works", "bob123"));
        enterPin(second, "1111");
        AppDriver.settle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        enterPin(second, "2468");
        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }

    @Test
    public void emailedPinIsSentAgainAndTheNewOneLetsIn() throws Exception {
        MFAActivity mfa = login(2, "");
        String first = lastCode();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // a resend waits 30 s after the last
        mfa.findViewById(R.id.tvForgotPIN).performClick();
        String again = lastCode();
        if (!again.equals(first)) {
            enterPin(mfa, first);
            AppDriver.settle(500);
            assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast()); // the first code no longer counts
        }
        enterPin(mfa, again);
        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }

    @Test
    public void forgottenPinIsResetWithThePassword() throws Exception {
        MFAActivity mfa = login(1, "2468");
        mfa.findViewById(R.id.tvForgotPIN).performClick();
        ((EditText) mfa.findViewById(R.id.password)).setText("bob123");
        enterPin(mfa, "1357");
        AppDriver.settle(1000);
        assertFalse(mfa.isFinishing()); // back to asking for the PIN, now the new one
        enterPin(mfa, "1357");
        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }
}
