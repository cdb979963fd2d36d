// Stand-in for AdMob (an ad service, not served by any registry): an interstitial is loaded on the
// main thread after loadAd; show() counts a showing and reports the ad closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static int showCount;
    private static AdRequest lastRequest;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        showCount++;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdClosed();
        });
    }

    /** How many interstitials were shown in this process. */
    public static int getShowCount() {
        return showCount;
    }

    /** The request of the last load of any interstitial. */
    public static AdRequest getLastRequest() {
        return lastRequest;
    }
}
