/*
 * Shows each article as a full card with its trimmed text and a background image read from a local
 * file. The text size shrinks in steps as the text grows, and the background file is named by
 * TinderBackgroundImagesAdapter from either the article's background URL or its document key.
 * Decoded bitmaps go into a static map keyed by file name and shared by every adapter instance, so
 * each file is read from disk at most once while it stays cached. When no file name can be
 * resolved or the file is unreadable, the holder reschedules itself on a Handler every 3 seconds
 * and, given a URL, asks for the download. Each stage is timed and logged.
 */
package com.zaltalio.hbnative.RecyclerAdapters;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.hvcb.crush_quotes.R;
import com.zaltalio.hbnative.DataContract.Article;
import com.zaltalio.hbnative.FirestoreAdapter;
import com.zaltalio.hbnative.TinderBackgroundImagesAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class RecyclerTinderAdapter extends FirestoreAdapter<RecyclerTinderAdapter.ViewHolder> {
    /**
     * The first instance creates the shared cache; later instances reuse it and its bitmaps.
     */
    protected RecyclerTinderAdapter(Query query) {
        super(query);
        if (backgroundMap == null) {
            backgroundMap = new ConcurrentHashMap<>();
        }
    }

    /**
     * Maps a background file name to its decoded bitmap; nothing here removes entries, so bitmaps
     * stay in memory for the life of the process.
     */
    public static ConcurrentHashMap<String, Bitmap> backgroundMap;

    private static final String LogTAG = "RecyclerTinderAdapter";

    private RecyclerView ourParent;

    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public void setOrientation(int o) {
        orientation = o;
    }

    @NonNull
    @Override
    public RecyclerTinderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (parent instanceof RecyclerView) {
            ourParent = (RecyclerView) parent;
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every card uses the same layout, so the view type is ignored.
        return new RecyclerTinderAdapter.ViewHolder(inflater.inflate(R.layout.card_view_tinder_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerTinderAdapter.ViewHolder viewHolder, int position) {
        DocumentSnapshot snapshot = getSnapshot(position);
        viewHolder.bind(snapshot);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Written by bind and read by setBackgroundImage, including its delayed retries, which
         * therefore use whichever article the holder was bound to most recently.
         */
        Article card;

        ViewHolder(View itemView) {
            super(itemView);
            Log.d(LogTAG, getLogPrefix() + "::constructor");
        }

        /**
         * Tells holder instances apart in the log by identity hash, for example
         * "RTA.ViewHolder[ViewHolder#1b2c3d4]".
         */
        String getLogPrefix() {
            return "RTA." + "ViewHolder" + "[" + getClass().getSimpleName() + "#" + Integer.toHexString(System.identityHashCode(this)) + "]";
        }

        @SuppressLint("StaticFieldLeak")
        void bind(final DocumentSnapshot snapshot) {
            long stopwatch = SystemClock.uptimeMillis();
            Log.d(LogTAG, getLogPrefix() + "::bind");

            // When the snapshot does not map to an Article, the holder keeps its old text and
            // background.
            card = snapshot.toObject(Article.class);
            if (card == null) {
                Log.e(LogTAG, "!");
                return;
            }
            card.set_documentKey(snapshot.getId());

            TextView cardText = itemView.findViewById(R.id.recycle_tinder__item_text);
            String textObj = card.getBefore_cut();
            // Splits on LF or CRLF, trims each line and rejoins with LF; each line is prefixed
            // with a newline, so the leading one is dropped afterwards. For example " a \r\n b "
            // becomes "a\nb", and an empty text stays empty.
            String[] lines = textObj.split("\r?\n");
            textObj = "";
            for (String str: lines) {
                textObj += "\n" + str.trim();
            }
            textObj = textObj.substring(1); // \n

            // Font Size
            int fSize = 32;
            // Sizes are in scaled pixels: over 1024 characters gives 6, 513 to 1024 gives 12, 101
            // to 512 gives 17, and up to 100 gives 32; a 300-character text is shown at 17.
            if (textObj.length() > 1024) {
                fSize = 6;
            }
            else if (textObj.length() > 512) {
                fSize = 12;
            }
            else if (textObj.length() > 100) {
                fSize = 17;
            }
            cardText.setTextSize(fSize);

            cardText.setText(textObj);

            setBackgroundImage();

            long stopwatch2 = SystemClock.uptimeMillis();
            long delta = stopwatch2 - stopwatch;
            // Milliseconds become seconds, so 250 ms logs as 0.25.
            double seconds = 0.001 * delta;
            Log.d(LogTAG, getLogPrefix() + ".\tTinderCard binded stopwatch: " + seconds);
        }

        /**
         * Resolves the background file name, then uses the cached bitmap, or retries later, or
         * decodes the file from disk and caches it, in that order of preference.
         */
        void setBackgroundImage() {
            long stopwatch = SystemClock.uptimeMillis();
            long stopwatch2 = 0;
            long stopwatch3 = 0;
            long stopwatch4 = 0;

            final View box = itemView.findViewById(R.id.recycle_tinder__item_box);

            // Articles without a background URL get a file chosen by document key; those with one
            // use the file the URL maps to.
            final String imageUrl = card.get_TinderBackgroundImage();
            String filename;
            if (imageUrl == null) {
                filename = TinderBackgroundImagesAdapter.GetWallpaperFilenameForDocumentKey(card.get_documentKey());
            }
            else {
                filename = TinderBackgroundImagesAdapter.GetUrlAsFilename(imageUrl);
            }

            // With no file name yet, the lookup is retried after 3 s on the calling thread's
            // looper, and keeps retrying until a name is returned.
            if (filename == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBackgroundImage();
                    }
                }, 3000);
                return;
            }

            // A cache hit sets the background straight from memory and skips any disk access.
            if (backgroundMap.containsKey(filename)) {
                Bitmap bitmap = backgroundMap.get(filename);
                Drawable d = new BitmapDrawable(itemView.getResources(), bitmap);
                box.setBackground(d);
                stopwatch4 = SystemClock.uptimeMillis();
                long delta = stopwatch4 - stopwatch;
                double seconds = 0.001 * delta;
                Log.d(LogTAG, getLogPrefix() + "\tStopWatch3 = " + seconds);
                return;
            }

            long stopwatch1 = SystemClock.uptimeMillis();

            File f = new File(filename);
            // A missing or unreadable file means the image is not ready yet, so nothing is shown
            // for now.
            if (!f.exists() || !f.canRead()) {
                Log.w(LogTAG, "Can not read " + f.getAbsolutePath());

                // With a URL, putUrlAsWallpaper runs after this call returns, followed by an
                // immediate retry once the file is there. The 3000 ms retry below is scheduled in
                // every case, so a failed download is tried again every 3 s.
                if (imageUrl != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TinderBackgroundImagesAdapter.putUrlAsWallpaper(imageUrl);
                            if (f.exists()) setBackgroundImage();
                        }
                    }, 0);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBackgroundImage();
                    }
                }, 3000);
                stopwatch4 = SystemClock.uptimeMillis();
                long delta1 = stopwatch1 - stopwatch;
                long delta2 = stopwatch4 - stopwatch1;
                double seconds1 = 0.001 * delta1;
                double seconds2 = 0.001 * delta2;
                Log.d(LogTAG, getLogPrefix() + "\tStopWatch2 = " + seconds1 + "; " + seconds2);
                return;
            }

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            stopwatch2 = SystemClock.uptimeMillis();

            // decodeStream returns null when the data cannot be decoded as an image.
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            // The bitmap is cached under its file name so later binds of any holder skip decoding.
            // A file that does not decode is not cached, and the card shows no background.
            if (bitmap != null) backgroundMap.put(filename, bitmap);

            stopwatch3 = SystemClock.uptimeMillis();
            Drawable d = new BitmapDrawable(itemView.getResources(), bitmap);
            box.setBackground(d);

            // The three logged intervals cover the cache lookup, opening the file, and decoding
            // plus caching.
            long delta1 = stopwatch1 - stopwatch;
            long delta2 = stopwatch2 - stopwatch1;
            long delta3 = stopwatch3 - stopwatch2;
            double seconds1 = 0.001 * delta1;
            double seconds2 = 0.001 * delta2;
            double seconds3 = 0.001 * delta3;
            Log.d(LogTAG, getLogPrefix() + "\tStopWatch1 = " + seconds1 + "; " + seconds2 + "; " + seconds3);
        }
    }
}
