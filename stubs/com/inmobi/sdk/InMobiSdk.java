// Stand-in for the InMobi SDK (an ad service, not served by any registry): nothing to start.
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public class InMobiSdk {
    public enum LogLevel { NONE, ERROR, DEBUG }

    public static void init(Context context, String accountId, JSONObject consent) {
    }

    public static void setLogLevel(LogLevel logLevel) {
    }
}
