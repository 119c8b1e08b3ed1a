/*
 * Publishes one app-index entry to Firebase App Indexing, but only while the shared preferences
 * flag loginStatus is true. enqueueWork keeps the caller's context in a static field, checks the
 * flag and schedules the job. onHandleWork later reopens the same preferences through that
 * context, checks the flag again, builds one note document and passes it to
 * FirebaseAppIndex.update.
 */
package com.torviro.troopim;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;

import java.util.ArrayList;
import java.util.List;

public class AppIndexingUpdateService extends JobIntentService {
    private static Context context;
    /**
     * JobIntentService needs every enqueue for this service class to use the same job id, so the
     * value is held in one constant.
     */
    private static final int UNIQUE_JOB_ID = 20151516;
    private static SharedPreferences sharedPreferences;

    public static void enqueueWork(Context context) {
        AppIndexingUpdateService.context = context;
        sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        boolean loginStatus = sharedPreferences.getBoolean("loginStatus", false);
        if (loginStatus)
            enqueueWork(context, AppIndexingUpdateService.class, UNIQUE_JOB_ID, new Intent());

    }

    @Override
    protected void onHandleWork(Intent intent) {

        // The static context and preferences are set only by enqueueWork in this process; if both
        // are still null, the job makes no index update.
        if (context != null)
            sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            boolean loginStatus = sharedPreferences.getBoolean("loginStatus", false);

            if (loginStatus) {
                List<Indexable> indexables = new ArrayList<>();

                Indexable note = Indexables.noteDigitalDocumentBuilder()
                        .setUrl("https://www.chat-app.example/messenger")
                        .setName("TroopIM")
                        .setText("troopim")
                        .setImage("https://www.chat-app.example/img/home-images/logo.svg")
                        .build();
                indexables.add(note);
                if (indexables.size() > 0) {
                    // update takes an array, so the list is copied into an array of the same size.
                    Indexable[] indexableArray = new Indexable[indexables.size()];
                    indexables.toArray(indexableArray);

                    FirebaseAppIndex.getInstance().update(indexableArray);

                }
            }
        }
    }
}
