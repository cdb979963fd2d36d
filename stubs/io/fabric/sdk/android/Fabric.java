// Stand-in for Fabric (the host of Crashlytics, not served by any registry): nothing to start.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
