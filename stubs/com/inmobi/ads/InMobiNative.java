// Stand-in for the InMobi SDK (an ad service, not served by any registry): a native ad loads on the
// main thread after load(), and its primary view is a blank view of the asked width.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.listeners.NativeAdEventListener;

public class InMobiNative {
    private final NativeAdEventListener listener;

    public InMobiNative(Context context, long placementId, NativeAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadSucceeded(InMobiNative.this));
    }

    /** Nothing is held here to release. */
    public void destroy() {
    }

    public View getPrimaryViewOfWidth(Context context, View convertView, ViewGroup parent, int width) {
        View view = new View(context);
        view.setMinimumWidth(width);
        return view;
    }
}
