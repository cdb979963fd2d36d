/*
 * Unlike the tests, which build activities in isolation, this run chains the screens the way the
 * app does. It polls with peekNextStartedActivity, then builds TinderActivity from the very intent
 * the splash started. It waits for the first card's background to turn into a bitmap. It then
 * binds every adapter position into a fresh holder and prints the visible drawer entries before
 * drawing the window's decor view into a bitmap.
 */
package com.zaltalio.hbnative;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.hvcb.crush_quotes.R;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches MainActivity as Android would, with stubs/sample-data.json for
 * Firestore and stubs/wallpapers served on loopback, runs on until TinderActivity shows its cards,
 * prints what the screen shows and writes it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        // Rewrites the sample file's WALLPAPER_HOST placeholder to the HOST placeholder that the
        // tests' own data uses.
        data(new String(Files.readAllBytes(Paths.get("stubs/sample-data.json")), "UTF-8").replace("WALLPAPER_HOST", "HOST"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // peek leaves the intent in place, so getNextStartedActivity on the next line still
        // returns it.
        runUntil(100, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash: \"" + ((TextView) splash.findViewById(R.id.splash_message)).getText() + "\", then opens " + next.getComponent().getShortClassName());

        // Built from the splash's own intent, so its action and extras reach TinderActivity
        // unchanged.
        TinderActivity tinder = Robolectric.buildActivity(TinderActivity.class, next).setup().get();
        final RecyclerView cards = tinder.findViewById(R.id.card_view_tinder_quotes);
        // the cards retry their backgrounds every 3 s until the wallpapers are downloaded
        runUntil(100, () -> cards.getChildCount() > 0
                && cards.getChildAt(0).findViewById(R.id.recycle_tinder__item_box).getBackground() instanceof BitmapDrawable);

        for (int position = 0; position < cards.getAdapter().getItemCount(); position++) {
            // Uses a fresh holder of view type 0 for each position, so cards that are not attached
            // are printed too.
            RecyclerView.ViewHolder holder = cards.getAdapter().createViewHolder(cards, 0);
            cards.getAdapter().bindViewHolder(holder, position);
            TextView text = holder.itemView.findViewById(R.id.recycle_tinder__item_text);
            System.out.println("Card " + (position + 1) + ": " + text.getText().toString().replace("\n", " / "));
        }
        Menu drawer = ((NavigationView) tinder.findViewById(R.id.tinder_nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).isVisible()) System.out.println("Drawer entry: " + drawer.getItem(i).getTitle());
        }

        View screen = tinder.getWindow().getDecorView();
        // Sized from the laid-out decor view; the class-wide native graphics mode makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png");
    }
}
