package com.zaltalio.hbnative;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpServer;
import com.zaltalio.hbnative.Advert.AdvertHelper;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerTinderAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts from a fresh app: the static state a new process would have, a signed-out
 * user, no EEA, and its own Firestore data. serve() puts stubs/wallpapers on a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String APP = "applications/crush-quotes-2/";
    /** Requests per path that the wallpaper server answered. */
    protected final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before
    public void freshApp() throws Exception {
        MainActivity.timerOk = false;
        MainActivity.needCloseTaskCount.set(0);
        RecyclerTinderAdapter.backgroundMap = null;
        for (String field : new String[] {"adNumberEffective", "mAdMobInterstitialAd", "lastInterstitialShowingTime"}) {
            Field f = AdvertHelper.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, field.equals("adNumberEffective") ? (Object) 0 : null);
        }
        ConsentInformation.setTestAnswers(false, ConsentStatus.UNKNOWN, ConsentStatus.UNKNOWN);
        FirebaseAuth.getInstance().signOut();
        data("{}");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Firestore data for this test; "HOST" stands for the wallpaper server's address. */
    protected void data(String json) throws Exception {
        File file = File.createTempFile("firestore", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), (json.contains("HOST") ? json.replace("HOST", host()) : json).getBytes("UTF-8"));
        System.setProperty(FirebaseFirestore.DATA_PROPERTY, file.getPath());
    }

    /** http://localhost:port, serving stubs/wallpapers; any other path answers 404. */
    protected String host() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                File file = new File("stubs/wallpapers" + path);
                byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "localhost:" + server.getAddress().getPort();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread, its clock standing, while background threads work, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        runUntil(0, condition);
    }

    /** The same with the main thread's clock going on by step ms each round (10 s at most). */
    protected static void runUntil(long step, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idleFor(step);
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Whether a shown TextView under the view has exactly this text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    protected static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }
}
