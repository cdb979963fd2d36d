/*
 * Robolectric tests of MainActivity, the splash screen. It shows a loading message, sets up the
 * interstitial's ad request from the GDPR consent, signs in anonymously, preloads wallpapers, and
 * then opens TinderActivity and finishes. The tests steer the stubbed consent SDK and FirebaseAuth
 * through their test hooks. They read back the last interstitial request, the stored consent
 * preference and the preload's files. After each start, waitForPreload blocks until
 * MainActivity.needCloseTaskCount reaches zero, before the next start or any check of preload
 * results.
 */
package com.zaltalio.hbnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerTinderAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends AppTestBase {

    private static MainActivity startSplash() {
        // setup() runs create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void waitForPreload() throws InterruptedException {
        // Polls the atomic counter rather than only idling the main looper.
        waitUntil(() -> MainActivity.needCloseTaskCount.get() == 0);
    }

    @Test
    public void splashShowsLoadingAndOpensTheCardsAfterThreeSecondsAndThePreload() throws Exception {
        MainActivity splash = startSplash();
        assertTrue(shows(splash, "Crush Quotes"));
        idle();
        waitForPreload();

        TextView loading = splash.findViewById(R.id.splash_loading_message);
        assertTrue(loading.isShown());
        // "Loading", a newline, then zero to nine dots.
        assertTrue(loading.getText().toString().matches("Loading\n\\.{0,9}"));
        // After 2.8 s nothing is started yet. After a further 0.3 s (3.1 s) TinderActivity is
        // started and the splash finishes, so the switch falls in between.
        idleFor(2800);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        idleFor(300);
        assertEquals(TinderActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Runs the splash with a stored consent and the consent SDK's answers; gives the consent then stored. */
    private int consentRun(boolean inEea, int stored, ConsentStatus infoUpdate, ConsentStatus form) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the stored value is in place before the splash reads it.
        prefs.edit().putInt("GDPR_admob_consent", stored).commit();
        ConsentInformation.setTestAnswers(inEea, infoUpdate, form);
        // The previous request is kept so the assertion can tell that this run built a new one;
        // the stub stores the request by reference.
        AdRequest before = InterstitialAd.getLastRequest();

        startSplash();
        idle();
        assertNotSame("ads are set up", before, InterstitialAd.getLastRequest());
        assertNotNull("then signed in", FirebaseAuth.getInstance().getCurrentUser());
        waitForPreload();
        // The consent stored after the run, or 0 if none is stored.
        return prefs.getInt("GDPR_admob_consent", 0);
    }

    private static boolean nonPersonalizedAds() {
        Bundle extras = InterstitialAd.getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        // No AdMob extras bundle means personalized ads; "npa" set to "1" means non-personalized.
        return extras != null && "1".equals(extras.getString("npa"));
    }

    @Test
    public void consentIsAskedOnlyInTheEeaOnceAndItsAnswerUsed() throws Exception {
        // Stored values as these asserts show: 0 means not yet asked, 1 personalized, 2
        // non-personalized. Outside the EEA nothing is asked and 0 stays.
        assertEquals(0, consentRun(false, 0, ConsentStatus.NON_PERSONALIZED, ConsentStatus.NON_PERSONALIZED));
        assertFalse(nonPersonalizedAds());

        // A stored answer wins over anything the SDK says.
        assertEquals(1, consentRun(true, 1, ConsentStatus.NON_PERSONALIZED, ConsentStatus.NON_PERSONALIZED));
        assertFalse(nonPersonalizedAds());
        assertEquals(2, consentRun(true, 2, ConsentStatus.PERSONALIZED, ConsentStatus.PERSONALIZED));
        assertTrue(nonPersonalizedAds());

        // When nothing is stored, a definite info-update answer is used and the form's answer is
        // ignored.
        assertEquals(1, consentRun(true, 0, ConsentStatus.PERSONALIZED, ConsentStatus.NON_PERSONALIZED));
        assertFalse(nonPersonalizedAds());
        assertEquals(2, consentRun(true, 0, ConsentStatus.NON_PERSONALIZED, ConsentStatus.PERSONALIZED));
        assertTrue(nonPersonalizedAds());

        // An UNKNOWN info update falls through to the form, whose answer is stored.
        assertEquals(1, consentRun(true, 0, ConsentStatus.UNKNOWN, ConsentStatus.PERSONALIZED));
        assertFalse(nonPersonalizedAds());
        assertEquals(2, consentRun(true, 0, ConsentStatus.UNKNOWN, ConsentStatus.NON_PERSONALIZED));
        assertTrue(nonPersonalizedAds());

        // the update or the form fails (null): non-personalized
        assertEquals(2, consentRun(true, 0, null, ConsentStatus.PERSONALIZED));
        assertTrue(nonPersonalizedAds());
        assertEquals(2, consentRun(true, 0, ConsentStatus.UNKNOWN, null));
        assertTrue(nonPersonalizedAds());
    }

    @Test
    public void signInIsAnonymousAndReusedAndItsFailureShownAndRetried() throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        startSplash();
        idle();
        FirebaseUser user = auth.getCurrentUser();
        assertNotNull(user);
        waitForPreload();

        startSplash();
        idle();
        // The stub would create a new user on any sign-in, so the same instance shows the splash
        // skipped signing in.
        assertSame("a signed-in user is reused", user, auth.getCurrentUser());
        waitForPreload();

        auth.signOut();
        auth.failNextSignIn(new Exception("offline"));
        MainActivity splash = startSplash();
        idle();
        // The failed sign-in leaves no user and shows this toast.
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());
        assertNull(auth.getCurrentUser());
        // The retry comes 3 s later: there is still no user at 2.9 s and there is one at 3.0 s.
        idleFor(2900);
        assertNull(auth.getCurrentUser());
        idleFor(100);
        assertNotNull("signed in on the retry", auth.getCurrentUser());
        waitForPreload();
        idleFor(100);
        assertTrue(splash.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void preloadDownloadsEachWallpaperOnceAndDecodesTheArticlesBackgrounds() throws Exception {
        // w3's URL is lost.png, which the checks below find has no file. a2 has no
        // _TinderBackgroundImage.
        data("{'" + APP + "wallpaper': {w1: {url: 'http://HOST/wallpaper-sea.png'}, w2: {url: 'http://HOST/wallpaper-night.png'},"
                + " w3: {url: 'http://HOST/lost.png'}},"
                + " '" + APP + "articles': {a1: {time: 2, before_cut: 'x', _TinderBackgroundImage: 'http://HOST/wallpaper-night.png'},"
                + " a2: {time: 1, before_cut: 'y'}, a3: {time: 0, before_cut: 'z', _TinderBackgroundImage: 'http://HOST/wallpaper-sea.png'}}}");
        // the first start downloads the wallpapers, the next one finds them
        for (int start = 0; start < 2; start++) {
            startSplash();
            idle();
            waitForPreload();
        }
        // Each served wallpaper was fetched once over both starts, so the second start reused the
        // stored files.
        assertEquals(1, hits.get("/wallpaper-sea.png").get());
        assertEquals(1, hits.get("/wallpaper-night.png").get());
        // No file name is recorded for lost.png.
        assertNull(TinderBackgroundImagesAdapter.GetUrlAsFilename("http://" + host() + "/lost.png"));
        String night = TinderBackgroundImagesAdapter.GetUrlAsFilename("http://" + host() + "/wallpaper-night.png");
        assertTrue(RecyclerTinderAdapter.backgroundMap.get(night).getWidth() > 0);
        // a2 still gets a background entry, stored under its own document-key file name.
        assertTrue(RecyclerTinderAdapter.backgroundMap.containsKey(TinderBackgroundImagesAdapter.GetWallpaperFilenameForDocumentKey("a2")));

        // a file that no longer decodes is skipped, and the files after it are still read
        String sea = TinderBackgroundImagesAdapter.GetUrlAsFilename("http://" + host() + "/wallpaper-sea.png");
        // HashSet order picks either file; the asserts below cover both cases.
        String broken = new HashSet<>(Arrays.asList(sea, night)).iterator().next();
        Files.write(Paths.get(broken), "not an image".getBytes());
        // Cleared so the next start builds the map again from the files.
        RecyclerTinderAdapter.backgroundMap = null;
        startSplash();
        idle();
        waitForPreload();
        assertFalse(RecyclerTinderAdapter.backgroundMap.containsKey(broken));
        assertTrue(RecyclerTinderAdapter.backgroundMap.containsKey(broken.equals(sea) ? night : sea));

        // A Firestore data file that does not exist; the start must still let the preload finish.
        System.setProperty(FirebaseFirestore.DATA_PROPERTY, "/nonexistent/firestore.json");
        startSplash();
        idle();
        waitForPreload();
    }
}
