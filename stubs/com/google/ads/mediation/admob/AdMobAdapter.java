// Stand-in for AdMob (an ad service, not served by any registry): the key of AdMob's own extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
