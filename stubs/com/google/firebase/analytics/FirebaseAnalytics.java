// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics, not served
// here): records nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {}

    /**
     * Empty here, whereas the library names the activity's current screen for the events that
     * follow.
     */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {}
}
