package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MFAActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * Job 4: with MFA on for the company, the first login sets a PIN and the next login asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("mfa").getJSONObject("applied_for").put("mobile", 1); // the company turns MFA on
        app = new AppDriver(seed);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void enterPin(Intent mfaIntent, String pin) {
        assertEquals(MFAActivity.class.getName(), mfaIntent.getComponent().getClassName());
        MFAActivity mfa = AppDriver.start(MFAActivity.class, mfaIntent);
        int[] digits = {R.id.etFirstDigit, R.id.etSecondDigit, R.id.etThirdDigit, R.id.etFourthDigit};
        for (int i = 0; i < 4; i++) ((EditText) mfa.findViewById(digits[i])).setText(pin.substring(i, i + 1));
        mfa.findViewById(R.id.tvVerifyButton).performClick();
    }

    @Test
    public void pinSetAtFirstLoginIsAskedAtTheNext() throws Exception {
        enterPin(app.login(app.openLogin(), "bob@stub.works", "bob123"), "2468");
        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());

        Intent second = app.login(app.openLogin(), "bob@stub.works", "bob123");
        enterPin(second, "1111");
        AppDriver.settle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        enterPin(second, "2468");
        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }
}
