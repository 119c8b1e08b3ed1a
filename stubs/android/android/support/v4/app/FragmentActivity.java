// Stand-in for the Android Support Library's android.support.v4.app.FragmentActivity (not served by Maven Central).
// Glide 3 names it in its Glide.with(...) overloads; the app's activities are AndroidX ones, so it has no members.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
