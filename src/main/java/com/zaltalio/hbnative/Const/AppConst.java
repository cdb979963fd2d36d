/*
 * Holds compile-time settings that other classes read: the Firestore path prefix, the ad unit ids
 * and the view-mode flags.
 */
package com.zaltalio.hbnative.Const;

public final class AppConst {

    /**
     * Inserted into Firestore paths such as "/applications/<prefix>/articles", so it selects which
     * app's data is read.
     */
    public static final String FireStoreAppPrefix = "crush-quotes-2";
    public final static boolean IsTinderApp = true;

    public final static long InMobiArticle1Native = 0;
    public final static String AdTapsyId = "";
    public final static String InMobiSiteID = "";
    /**
     * The ad unit id that AdvertHelper.prepareAdMobInterstitial passes to setAdUnitId.
     */
    public final static String AdMobInterstitialBanner = "ca-app-pub-0000000000000000/0000000000";
    public final static String AdMobHelloInterstitialBanner = "ca-app-pub-0000000000000000/1111111111";

    public final static boolean ViewModeCategoriesAsImages = false;
    public final static boolean ViewModeCategoriesAsTitles = true;

    public final static boolean ViewModeArticlesAsImages = false;
    public final static boolean ViewModeArticlesAsTitles = true;
    public final static boolean ViewModeArticlesAsPreview = false;

    public final static boolean OnlySingleTag = true;

    public final static String PrivacyPolicyUrl = "https://docs.example/privacy-policy";
}
