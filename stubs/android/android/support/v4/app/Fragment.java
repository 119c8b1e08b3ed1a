// Stand-in for the Android Support Library's android.support.v4.app.Fragment (not served by Maven Central).
// Glide 3 names it in its Glide.with(...) overloads; the app never uses it, so it has no members.
package android.support.v4.app;

public class Fragment {
}
