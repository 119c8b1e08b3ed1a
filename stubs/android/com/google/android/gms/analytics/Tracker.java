// Stand-in for Google Analytics' Tracker (play-services-analytics-impl, which Maven Central does not serve).
// The app only declares a field of this type; analytics is a host service and is not rebuilt.
package com.google.android.gms.analytics;

public class Tracker {
}
