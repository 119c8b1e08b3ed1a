// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which Maven Central does not serve.
// Keeps what the app indexes in memory; the device's index service is not rebuilt.
package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private final List<Indexable> indexed = new ArrayList<>();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    public synchronized void update(Indexable... indexables) {
        indexed.addAll(Arrays.asList(indexables));
    }

    public synchronized void removeAll() {
        indexed.clear();
    }
}
