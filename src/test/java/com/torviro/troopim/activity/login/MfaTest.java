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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 4: with MFA on for the company, the first login sets a PIN and the next login asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("mfa").getJSONObject("applied_for").put("mobile", 1); // the company turns MFA on
        File seed = File.createTempFile("mfa", ".json");
        Files.write(seed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", seed.getPath());
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("stubserver.data");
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
