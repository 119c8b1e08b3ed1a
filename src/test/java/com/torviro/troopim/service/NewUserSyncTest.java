package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * A user who joins the company while Alice sits on home comes with the contact sync that home
 * queues on the server's user_created, and home lists him.
 */
@RunWith(RobolectricTestRunner.class)
public class NewUserSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    @Test
    public void userWhoJoinsComesWithTheContactSync() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        RecyclerView contacts = home.findViewById(R.id.contactList);
        int before = contacts.getAdapter().getItemCount();
        AppDriver.post(driver.server, "/tm-api/company/new-register-company", "user_name=Dave&user_email=dave%40stub.works&password=dave123");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        AppDriver.waitFor(() -> jobs.getPendingJob(ServiceSyncContactsOreo.JOB_ID) != null);

        Robolectric.buildService(ServiceSyncContactsOreo.class).create().get().onHandleWork(new Intent()); // the system runs the job
        AppDriver.waitFor(() -> contacts.getAdapter().getItemCount() == before + 1);
    }

    /** The system may end the app once the job returns: by then the sync has stored the new user. */
    @Test
    public void contactSyncIsStoredWhenTheJobReturns() throws Exception {
        driver = new AppDriver();
        driver.loginAndRestore("alice@stub.works", "alice123");
        AppDriver.post(driver.server, "/tm-api/company/new-register-company", "user_name=Dave&user_email=dave%40stub.works&password=dave123");
        String dave = driver.server.store.users.values().stream().filter(u -> u.optString("email").equals("dave@stub.works")).findFirst().get().getString("user_id");

        Robolectric.buildService(ServiceSyncContactsOreo.class).create().get().onHandleWork(new Intent()); // the system runs the job
        assertEquals("Dave", UsersTable.getInstance(app).gettheUserName(dave));
    }

}
