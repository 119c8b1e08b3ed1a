package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.signup.AddUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 6: the company admin adds a user on the add-user screen and the server takes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddUserTest {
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
    public void adminAddsAUser() throws Exception {
        app.loginAndRestore("alice@stub.works", "alice123");
        Navigation.getInstance().addNewUser(RuntimeEnvironment.getApplication(), true, 0);
        AddUserActivity addUser = AppDriver.start(AddUserActivity.class, AppDriver.nextScreen());
        View row = ((RecyclerView) addUser.findViewById(R.id.dynamic_views_recyclerview)).getChildAt(0);
        ((EditText) row.findViewById(R.id.et_user_name)).setText("Dave");
        ((EditText) row.findViewById(R.id.et_email)).setText("dave@stub.works");
        addUser.findViewById(R.id.tv_add_button).performClick();
        for (int i = 0; i < 100 && !"Users added".equals(ShadowToast.getTextOfLatestToast()); i++) AppDriver.settle(100);
        assertEquals("Users added", ShadowToast.getTextOfLatestToast()); // the server's reply
    }
}
