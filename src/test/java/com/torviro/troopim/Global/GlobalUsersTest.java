package com.torviro.troopim.Global;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Global.Authrozation.AuthorizationRequestActivtity;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.login.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 13, jobs 1 and 2: global users of other units and the authorization requests on them. */
@RunWith(RobolectricTestRunner.class)
public class GlobalUsersTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private static RecyclerView filled(Activity screen, int list) throws InterruptedException {
        RecyclerView rows = screen.findViewById(list);
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) AppDriver.settle(100);
        return rows;
    }

    @Test
    public void searchByUnitOpensAUserAndSendsARequest() throws Exception {
        app.loginAndRestore("carol@stub.works", "carol123");
        Navigation.getInstance().openGlobal(RuntimeEnvironment.getApplication());
        GlobalUsersActivity global = AppDriver.start(GlobalUsersActivity.class, AppDriver.nextScreen());
        AppDriver.settle(1000); // the units arrive
        global.findViewById(R.id.rlUnitName).performClick();
        Intent pick = AppDriver.nextScreen();
        SearchGloablByTypeActivity units = AppDriver.start(SearchGloablByTypeActivity.class, pick);
        filled(units, R.id.rcvList).getChildAt(0).performClick(); // Head Office
        AppDriver.settle(100);
        shadowOf(global).receiveResult(pick, Activity.RESULT_OK, shadowOf(units).getResultIntent());
        assertEquals("Head Office", ((android.widget.TextView) global.findViewById(R.id.tvunitName)).getText().toString());

        ((EditText) global.findViewById(R.id.etSearch)).setText("bob");
        global.findViewById(R.id.btnApply).performClick();
        GlobalUserListActivity list = AppDriver.start(GlobalUserListActivity.class, AppDriver.nextScreen());
        RecyclerView rows = filled(list, R.id.rcvGlobalUsers);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.getChildAt(0).performClick();
        GlobalUserDetailsActivity details = AppDriver.start(GlobalUserDetailsActivity.class, AppDriver.nextScreen());
        assertEquals("5550002", ((android.widget.TextView) details.findViewById(R.id.tvPhoneNumber)).getText().toString());
        details.findViewById(R.id.tvRequestAuthorization).performClick();
        GlobalUserInfoActivity info = AppDriver.start(GlobalUserInfoActivity.class, AppDriver.nextScreen());
        ((EditText) info.findViewById(R.id.etReason)).setText("project work");
        info.findViewById(R.id.btnSubmit).performClick();
        assertEquals(GlobalUsersActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
        JSONObject sent = app.server.store.authRequests.get(0);
        assertEquals("2", sent.getString("user_id"));
        assertEquals("project work", sent.getString("reason"));
    }

    @Test
    public void unitAdminAcceptsAReceivedRequest() throws Exception {
        JSONObject request = new JSONObject().put("id", 900).put("requested_by", "3").put("user_id", "2")
                .put("reason", "project work").put("status", 2).put("created_at", "2026-01-01 10:00:00");
        app.server.store.authRequests.add(request);
        app.loginAndRestore("alice@stub.works", "alice123");
        Navigation.getInstance().openAutherization(RuntimeEnvironment.getApplication());
        AuthorizationRequestActivtity screen = AppDriver.start(AuthorizationRequestActivtity.class, AppDriver.nextScreen());
        RecyclerView rows = filled(screen, R.id.rcvList);
        rows.getChildAt(0).findViewById(R.id.tvAccept).performClick();
        for (int i = 0; i < 50 && request.getInt("status") == 2; i++) AppDriver.settle(100);
        assertEquals(1, request.getInt("status"));
    }
}
