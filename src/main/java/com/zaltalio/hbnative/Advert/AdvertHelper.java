/*
 * Decides when to show a full-screen AdMob interstitial and keeps one loaded in the background.
 * prepareAdMobInterstitial must run before nextScreenShowAd, because nextScreenShowAd calls
 * mAdMobInterstitialAd without a null check. The listener reloads the same request after every
 * close and every failed load, so a fresh ad keeps coming. All state is static, so every screen
 * shares one counter, one timestamp and one ad.
 */
package com.zaltalio.hbnative.Advert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zaltalio.hbnative.Const.AppConst;

import java.util.Date;

public abstract class AdvertHelper {
    private static final String LogTAGAdvert = "HB:Advert";
    private static final String LogTAGAdmob = "HB:Admob";
    /**
     * 60,000 ms: a due interstitial is held back while less than one minute has passed since the
     * last one was shown.
     */
    private static final long MinimalTimeBetweenInterstitialMS = 1 * 60 * 1000L;
    private static final int showInterstitialEveryScreen = 3;
    /**
     * adNumber counts every screen for the log only. adNumberEffective is the counter the
     * every-third-screen test uses, and it is reset to 0 after a showing.
     */
    private static int adNumber = 0;
    private static int adNumberEffective = 0;
    private static InterstitialAd mAdMobInterstitialAd;
    private static int mAdMobInterstitialAdHelloShowCount;
    private static Date lastInterstitialShowingTime;

    public static void nextScreenShowAd(Activity activity) {
        adNumber++;
        adNumberEffective++;
        Log.d(LogTAGAdvert, "Ad number =\t" + adNumber + " / " + adNumberEffective);

        // Show an interstitial only every few screens and not too often
        if (adNumberEffective % showInterstitialEveryScreen > 0) return;
        // A blocked showing steps the counter back, for example from 3 to 2, so the very next
        // screen makes it 3 again and retries. Screens 1 and 2 return at the modulo test and
        // screen 3 passes it. If the last showing was 30 s ago, the counter becomes 2 and screen 4
        // tries again.
        if (lastInterstitialShowingTime != null && ((new Date()).getTime() - lastInterstitialShowingTime.getTime()) < MinimalTimeBetweenInterstitialMS) {
            adNumberEffective--;
            return;
        }

        // An ad that has not loaded yet is handled like the time limit: the counter drops back by
        // one and the next screen retries.
        if (mAdMobInterstitialAd.isLoaded()) {
            mAdMobInterstitialAd.show();
            lastInterstitialShowingTime = new Date();
            adNumberEffective = 0;
            Log.w(LogTAGAdvert, "AdMob Inter is ready");
        } else {
            adNumberEffective--;
            Log.w(LogTAGAdvert, "AdMob Interstitial is not ready to be shown");
        }


    }

    public static void prepareAdMobInterstitial(final Activity activity) {
        final AdRequest.Builder request = new AdRequest.Builder();

        //add GDPR preferences
        SharedPreferences prefsUserGDPR = PreferenceManager.getDefaultSharedPreferences(activity);
        // When the stored consent value equals 2, the "npa"="1" extra asks AdMob for
        // non-personalized ads. The Builder keeps this extra for every later build() made in the
        // listener.
        if (prefsUserGDPR.getInt("GDPR_admob_consent", 0) == 2) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        mAdMobInterstitialAd = new InterstitialAd(activity);
        mAdMobInterstitialAd.setAdUnitId(AppConst.AdMobInterstitialBanner);

        mAdMobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Starts the next load as soon as an ad is closed, so one can be ready for the
                // next due screen.
                mAdMobInterstitialAd.loadAd(request.build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                switch (i) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        Log.w(LogTAGAdmob, "Something happened internally; for instance, an invalid response was received from the ad server");
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        Log.w(LogTAGAdmob, "The ad request was invalid; for instance, the ad unit ID was incorrect");
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        Log.w(LogTAGAdmob, "The ad request was unsuccessful due to network connectivity");
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        Log.w(LogTAGAdmob, ("The ad request was successful, but no ad was returned due to lack of ad inventory"));
                        break;
                    default:
                        Log.w(LogTAGAdmob, ("onAdFailedToLoad. Error = " + i));
                        break;
                }
                // Every error code, logged or not, ends in the same immediate reload.
                mAdMobInterstitialAd.loadAd(request.build());
            }

            @Override
            public void onAdLoaded() {
                Log.d(LogTAGAdmob, "onAdLoaded");

            }

        });

        mAdMobInterstitialAd.loadAd(request.build());
    }

}
