package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.Settings.SecurityActivity;
import com.torviro.troopim.activity.Settings.SettingActivity;
import com.torviro.troopim.activity.chat.recent.MFAActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * With MFA on for the company, the first login sets a PIN and the next login asks for it;
 * a PIN sent by email can be sent again; a forgotten PIN is reset with the password; an idle session asks for it again;
 * Security changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class MfaTest {
    private AppDriver app;
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private final PrintStream out = System.out;

    /** The company turns MFA on, of this type (1 a PIN the user sets, 2 a PIN sent by email); Bob may have a PIN already. */
    private MFAActivity login(int type, String bobPin) throws Exception {
        return login(type, bobPin, 0);
    }

    /** As above, the PIN asked again after this many minutes idle (0: never); the company's PINs are as long as Bob's (4 if he has none). */
    private MFAActivity login(int type, String bobPin, int timeout) throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("mfa").put("timeout", new JSONObject().put("enabled", timeout > 0 ? 1 : 0).put("value", timeout));
        seed.getJSONObject("mfa").getJSONObject("applied_for").put("mobile", 1);
        seed.getJSONObject("mfa").getJSONObject("type").put("value", type).put("pin_digits", Math.max(4, bobPin.length()));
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

    private static final int[] DIGITS = {R.id.etFirstDigit, R.id.etSecondDigit, R.id.etThirdDigit, R.id.etFourthDigit, R.id.etFiveDigit, R.id.etSixDigit};

    /** Types the PIN, a digit a box, and verifies it (the PIN screen's Verify, or Security's Verify PIN). */
    private static void enterPin(Activity screen, String pin) {
        for (int i = 0; i < pin.length(); i++) ((EditText) screen.findViewById(DIGITS[i])).setText(pin.substring(i, i + 1));
        screen.findViewById(screen instanceof SecurityActivity ? R.id.verifyMFApin : R.id.tvVerifyButton).performClick();
    }

    /** Bob, his PIN set, logs in with it and is home once the app has checked that his PIN is set. */
    private MainActivity home(String pin, int timeout) throws Exception {
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // as on a phone up for a while: the app asks the permissions at most every 10 s from boot
        enterPin(login(1, pin, timeout), pin);
        AppDriver.start(RestoreActivity.class, AppDriver.nextScreen());
        MainActivity home = AppDriver.start(MainActivity.class, AppDriver.nextScreen());
        AppDriver.waitFor(() -> AppSocket.sharedPreferences.getBoolean("MFA_PIN_SET", false)); // the session's check of the PIN
        return home;
    }

    private static SecurityActivity security(MainActivity home) throws Exception {
        SettingActivity settings = AppDriver.start(SettingActivity.class, AppDriver.choose(home, R.string.Settings));
        settings.findViewById(R.id.rlSecurity).performClick();
        return AppDriver.start(SecurityActivity.class, AppDriver.nextScreen());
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

    /**
     * The company's MFA session (section 34 of its permissions): a minute idle with the app in front asks
     * for the PIN again (once: home pressed on that PIN screen arms no second one), and the right PIN lets
     * Bob back in; with his PIN known to be set, Security's Change PIN, closed at open, opens its form whole in the
     * window (Show shows its digits, Hide masks them) and CANCEL closes it.
     */
    @Test
    public void pinIsAskedAgainAfterTheSessionTimeout() throws Exception {
        MainActivity home = home("2468", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        AppDriver.tap(home.findViewById(R.id.tabContacts)); // home pressed and back at once: the minute counts from the tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Intent again = AppDriver.nextScreen();
        assertTrue("the PIN screen opens again", again != null && MFAActivity.class.getName().equals(again.getComponent().getClassName()));
        MFAActivity mfa = AppDriver.start(MFAActivity.class, again);
        AppDriver.inFront(new ComponentName(RuntimeEnvironment.getApplication(), MFAActivity.class)); // the PIN screen in front
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // home pressed there and back at once
        assertNull("no second PIN screen over the first", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        enterPin(mfa, "2468");
        AppDriver.waitFor(mfa::isFinishing);

        SecurityActivity security = security(home);
        TextView changePin = security.findViewById(R.id.tvChangePin), line = security.findViewById(R.id.tvtextForMfa), show = security.findViewById(R.id.tvShowOrHide);
        EditText first = security.findViewById(R.id.etFirstDigit);
        assertEquals(1f, changePin.getAlpha(), 0f);
        assertFalse("the PIN form closed at open", line.isShown() || first.isShown());
        AppDriver.tap(changePin);
        assertEquals(security.getString(R.string.CANCEL), changePin.getText().toString());
        AppDriver.wholeInWindow(security.findViewById(R.id.llPinSetting));
        int[] at = new int[2], digit = new int[2];
        line.getLocationInWindow(at);
        first.getLocationInWindow(digit);
        assertTrue("the PIN line above the first digit", line.isShown() && at[1] + line.getHeight() <= digit[1]);
        assertEquals(security.getString(R.string.Please_enter_your_current_MFA_pin), line.getText().toString());
        for (int i = 1; i < DIGITS.length; i++) assertTrue(security.findViewById(DIGITS[i - 1]).getLeft() < security.findViewById(DIGITS[i]).getLeft()); // First..Six
        first.setText("12");
        assertEquals("1", first.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, first.getInputType());
        AppDriver.tap(show); // Show shows the digits, Hide masks them again
        assertEquals("Hide", show.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, first.getInputType());
        AppDriver.tap(show);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, first.getInputType());
        AppDriver.tap(changePin);
        assertFalse("CANCEL closes the PIN form", line.isShown() || first.isShown());
        assertEquals(security.getString(R.string.Change_PIN), changePin.getText().toString());
    }

    /**
     * With 6-digit PINs for the company, Security's Change PIN takes Bob's current PIN (a wrong one refused), then a
     * new one, and closes; the next login takes the new PIN. CANCEL after the current PIN, and Change PIN again, asks
     * for the current PIN again.
     */
    @Test
    public void pinIsChangedOnTheSecurityScreen() throws Exception {
        SecurityActivity security = security(home("246813", 0));
        TextView changePin = security.findViewById(R.id.tvChangePin), line = security.findViewById(R.id.tvtextForMfa);
        AppDriver.tap(changePin);
        enterPin(security, "111111");
        shadowOf(Looper.getMainLooper()).idle(); // the toast is posted
        assertEquals(security.getString(R.string.PIN_doesnt_match), ShadowToast.getTextOfLatestToast());
        enterPin(security, "246813");
        assertEquals(security.getString(R.string.Please_enter_your_new_MFA_pin), line.getText().toString());
        AppDriver.tap(changePin); // CANCEL, and Change PIN again
        AppDriver.tap(changePin);
        assertEquals(security.getString(R.string.Please_enter_your_current_MFA_pin), line.getText().toString());
        enterPin(security, "246813");
        enterPin(security, "135790");
        AppDriver.waitFor(() -> !line.isShown());
        assertEquals(security.getString(R.string.Change_PIN), changePin.getText().toString());

        enterPin(AppDriver.start(MFAActivity.class, app.login(app.openLogin(), "bob@stub.works", "bob123")), "135790");
        assertEquals(RestoreActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }

    /** Bob's phone turns while the PIN screen of his login asks: the screen is made again, and his login on this phone stays. */
    @Test
    public void turningThePinScreenKeepsTheLogin() throws Exception {
        MFAActivity mfa = login(1, "2468");
        mfa.recreate();
        AppDriver.waitFor(mfa::isDestroyed);
        assertTrue("the login stays", AppSocket.sharedPreferences.getBoolean("loginStatus", false));
    }
}
