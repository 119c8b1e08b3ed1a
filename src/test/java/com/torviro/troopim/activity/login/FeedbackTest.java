/*
 * Runs the feedback flow under Robolectric: after login and restore, the navigation helper is
 * asked for the feedback screen, which is started from the intent it leaves. Text is then typed
 * and submitted, and the test checks the latest toast and that the screen is finishing. A fresh
 * AppDriver is made before the test and stopped after it.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.appInfo.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback typed on the feedback screen reaches the server, which thanks the user.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        app.loginAndRestore("bob@stub.works", "bob123");
        Navigation.getInstance().feedback(RuntimeEnvironment.getApplication());
        FeedbackActivity feedback = AppDriver.start(FeedbackActivity.class, AppDriver.nextScreen());
        ((EditText) feedback.findViewById(R.id.feedback)).setText("The search is slow");
        feedback.findViewById(R.id.submit).performClick();
        // This loop runs at most 100 rounds of settle(100) and stops early once the screen is
        // finishing. If the screen never finishes, the asserts below still run and fail.
        for (int i = 0; i < 100 && !feedback.isFinishing(); i++) AppDriver.settle(100);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }
}
