// Stand-in for Crashlytics (a crash-report service, not served by any registry): reports go to
// the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static Crashlytics instance;

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics";
    }

    public String getVersion() {
        return "stand-in";
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
