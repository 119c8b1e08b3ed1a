// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which Maven Central does not serve.
// On a device the indexing is a host service; here the app's indexables and actions are only kept in memory.
package com.google.firebase.appindexing;

public interface Indexable {
}
