/*
 * Mirrors a Firestore query of wallpaper documents into an ordered snapshot list. For each added
 * or modified document it downloads the image at the document's url, unless that url already maps
 * to an existing file, and saves it as a PNG named from its content hash. It then records the url
 * and file path pair. The pairs live as one JSON list in the default shared preferences, and every
 * read or rewrite of that list happens while holding one fair semaphore, so those steps run one at
 * a time. A static application context, set by the constructor or setAppContext, must be in place
 * before any static helper runs. Callers start and stop the snapshot listener, and each snapshot
 * event applies its changes in order and then calls onDataChanged once.
 */
package com.zaltalio.hbnative;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.zaltalio.hbnative.DataContract.Wallpaper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * Registers itself as the query's snapshot listener in startListening; subclasses can override
 * onDataChanged and onError to react to updates.
 */
public class TinderBackgroundImagesAdapter implements EventListener<QuerySnapshot>  {

    /**
     * Callback for putUrlAsWallpaper: onBitmapSaved receives the absolute path, or null when
     * download, decode or save failed, and onBitmapSaveError fires only if the task is cancelled.
     */
    public interface putUrlAsWallpaperListener {
        void onBitmapSaved(String wallpaperFilename);
        void onBitmapSaveError();
    }

    private static final String LogTAG = "TinderWallpaperAdapter";

    /**
     * Shared-preferences key holding the JSON form of WallpaperEntireData, a list of url and
     * filename pairs.
     */
    private static final String wallpaperDataKey = "wallpapersData";

    /**
     * One permit with fair ordering, so waiting threads acquire in arrival order; it guards the
     * read, change and commit of the preferences list.
     */
    private static final Semaphore _wallpaperLock = new Semaphore(1, true);

    /**
     * Static so the static helpers can reach preferences and storage; the last constructor call or
     * setAppContext call applies to all instances.
     */
    private static Context appContext = null;

    /**
     * Local copy of the query results, kept in query order by applying the indexes each
     * DocumentChange reports.
     */
    private ArrayList<DocumentSnapshot> mSnapshots = new ArrayList<>();

    private Query mQuery;
    private ListenerRegistration mRegistration;

    protected TinderBackgroundImagesAdapter(Query query, Context context) {
        mQuery = query;
        TinderBackgroundImagesAdapter.appContext = context;
    }

    public static void setAppContext(Context appContext) {
        TinderBackgroundImagesAdapter.appContext = appContext;
    }

    /**
     * Appends one pair without checking for an existing entry for the url, so repeated saves of
     * one url leave duplicates and lookups return the first one. Blocks until the lock is free,
     * and the lock is released even if parsing or saving throws.
     */
    protected static void SaveUrlAsFilename(String url, String filename) throws InterruptedException {
        _wallpaperLock.acquire();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            // The default literal parses through Gson as an object with an empty data list, so a
            // first run starts with no entries.
            String currentWallpapersData = prefs.getString(wallpaperDataKey, "{data:[]}");

            WallpaperEntireData currentWallpapers = new Gson().fromJson(currentWallpapersData, WallpaperEntireData.class);

            WallpaperDatum newWallpaper = new WallpaperDatum();
            newWallpaper.url = url;
            newWallpaper.filename = filename;
            currentWallpapers.data.add(newWallpaper);

            String WallpapersDataStr = new Gson().toJson(currentWallpapers);

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(wallpaperDataKey, WallpapersDataStr);
            // commit writes synchronously, so the new list is stored before the lock is released
            // and the next holder reads it.
            prefsEditor.commit();
        } finally {
            _wallpaperLock.release();
        }
    }

    /**
     * Returns the filename of the first entry whose url equals the argument, or null when none
     * matches or any exception occurs.
     */
    public static String GetUrlAsFilename(String url) {
        try {
            _wallpaperLock.acquire();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            String wallpapersDataStr = prefs.getString(wallpaperDataKey, "{data:[]}");

            WallpaperEntireData wallpapersData = new Gson().fromJson(wallpapersDataStr, WallpaperEntireData.class);

            for (WallpaperDatum wallpaper: wallpapersData.data) {
                if (wallpaper.url.equals(url)) {
                    return wallpaper.filename;
                }
            }
        } catch (Exception ignore) {
        } finally {
            _wallpaperLock.release();
        }
        return null;
    }

    /**
     * Picks a stored wallpaper deterministically for a document key. The SHA-256 of the key's
     * bytes, read as a non-negative integer, modulo the number of entries gives the index. For
     * example, with three entries, a digest whose value leaves remainder 2 selects the third
     * entry. The same key keeps its wallpaper only while the list size stays the same, so adding
     * or pruning entries can move it. Returns null when the list is empty, the digest is
     * unavailable or anything throws.
     */
    @SuppressLint("DefaultLocale")
    public static String GetWallpaperFilenameForDocumentKey(String documentKey) {
        try {
            _wallpaperLock.acquire();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            String wallpapersDataStr = prefs.getString(wallpaperDataKey, "{data:[]}");

            WallpaperEntireData wallpapersData = new Gson().fromJson(wallpapersDataStr, WallpaperEntireData.class);

            int objectsCount = wallpapersData.data.size();

            if (objectsCount == 0) {
                return null;
            }

            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                Log.e(LogTAG, "Exception while getting digest", e);
                return null;
            }

            // getBytes uses the platform default charset, so for non-ASCII keys the chosen index
            // depends on it.
            digest.update(documentKey.getBytes());

            byte[] sha256bytes = digest.digest();
            // Signum 1 treats the digest bytes as unsigned, so the remainder is never negative and
            // is a valid index below objectsCount.
            BigInteger bigInt = new BigInteger(1,sha256bytes);
            int index = (bigInt
                    .mod(new BigInteger(String.format("%d", objectsCount))))
                    .intValue();

            return wallpapersData.data.get(index).filename;
        } catch (Exception ignore) {
        } finally {
            _wallpaperLock.release();
        }
        return null;
    }

    /**
     * Called by Firestore for each snapshot. An error goes to onError and stops processing;
     * otherwise changes are applied in the order listed, since each reported index assumes the
     * earlier changes are already applied to mSnapshots.
     */
    @Override
    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        // Handle errors
        if (e != null) {
            Log.w(LogTAG, "onEvent:error", e);
            onError(e);
            return;
        }

        // Dispatch the event
        Log.d(LogTAG, "onEvent:numChanges:" + documentSnapshots.getDocumentChanges().size());
        for (DocumentChange change : documentSnapshots.getDocumentChanges()) {
            switch (change.getType()) {
                case ADDED:
                    onDocumentAdded(change);
                    break;
                case MODIFIED:
                    onDocumentModified(change);
                    break;
                case REMOVED:
                    onDocumentRemoved(change);
                    break;
            }
        }

        // Runs once per snapshot after all its changes, even when the change list is empty.
        onDataChanged();
    }

    /**
     * Registers at most one listener: a second call while registered does nothing, and a null
     * query never registers.
     */
    public void startListening() {
        if (mQuery != null && mRegistration == null) {
            mRegistration = mQuery.addSnapshotListener(this);
        }
    }

    /**
     * Removes the registration and clears the field so startListening can register again; does
     * nothing when not listening.
     */
    public void stopListening() {
        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }
    }

    /**
     * Drops every stored entry whose file no longer exists, writes the shorter list back and logs
     * a warning when any entries were dropped. The list is rewritten even when nothing changed; an
     * empty list returns early without writing.
     */
    public void checkAllLoadedImages() throws InterruptedException {
        _wallpaperLock.acquire();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            String wallpapersDataStr = prefs.getString(wallpaperDataKey, "{data:[]}");

            WallpaperEntireData wallpapersData = new Gson().fromJson(wallpapersDataStr, WallpaperEntireData.class);

            int objectsCount = wallpapersData.data.size();

            if (objectsCount == 0) {
                return;
            }

            ArrayList<WallpaperDatum> availableFiles = new ArrayList<>();

            for (WallpaperDatum item: wallpapersData.data) {
                // filename holds the absolute path returned by saveImageToLocalStore, so the File
                // is resolved as it is.
                File f = new File(item.filename);
                if (f.exists()) {
                    availableFiles.add(item);
                }
            }
            wallpapersData.data = availableFiles;

            int newObjectsCount = wallpapersData.data.size();

            if (objectsCount != newObjectsCount) {
                Log.w(LogTAG, "Old wallpapers files counts ("+objectsCount+") does not match new wallpapers files counts ("+newObjectsCount+")");
            }
            String WallpapersDataStr = new Gson().toJson(wallpapersData);

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(wallpaperDataKey, WallpapersDataStr);
            prefsEditor.commit();
        } finally {
            _wallpaperLock.release();
        }
    }

    public int getItemCount() {
        return mSnapshots.size();
    }

    /**
     * Streams the file through SHA-256 in 8 KiB chunks and returns the digest as 64 lowercase hex
     * digits. Returns null when the algorithm or the file is unavailable; a read error is rethrown
     * as RuntimeException after the stream is closed.
     */
    public static String calculateSha256(File filePath) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.e(LogTAG, "Exception while getting digest", e);
            return null;
        }

        InputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            Log.e(LogTAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] byteArray = new byte[1024 * 8];
        int bytesCount;

        try {
            // read returns -1 at end of file, which ends the loop.
            while ((bytesCount = fis.read(byteArray)) > 0) {
                digest.update(byteArray, 0, bytesCount);
            };

            byte[] bytes = digest.digest();

            BigInteger bi = new BigInteger(1, bytes);
            // toString(16) drops leading zeros, so the result is left-padded with spaces to 64
            // characters and the spaces become zeros; a digest of value 0x1f becomes 62 zeros
            // followed by 1f.
            return  String.format("%64s", bi.toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for SHA-256", e);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(LogTAG, "Exception on closing SHA-256 input stream", e);
            }
        }
    }

    /**
     * Returns the first candidate that exists and is writable, checked in this order: the app's
     * external files directories, primary external storage, the download cache directory, then the
     * data directory. Returns null when none qualifies.
     */
    public static String GetRootStorageDirectory() {
        ArrayList<String> dirsToCheck = new ArrayList<>();
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(appContext, null);
        for (File item: externalFilesDirs) {
            // entries are null for storage that is currently unavailable
            if (item == null) {
                continue;
            }
            dirsToCheck.add(item.getAbsolutePath());
        }
        dirsToCheck.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        dirsToCheck.add(Environment.getDownloadCacheDirectory().getAbsolutePath());
        dirsToCheck.add(Environment.getDataDirectory().getAbsolutePath());

        for (String dir: dirsToCheck) {
            File directory = new File(dir);
            if (!directory.exists() || !directory.canWrite()) {
                continue;
            }
            return directory.getAbsolutePath();
        }

        return null;
    }

    /**
     * The wallpaper folder is hbn/wallpaper under the root chosen by GetRootStorageDirectory.
     */
    public static String GetWallpaperDirectory() {
        return String.format("%s/hbn/wallpaper", GetRootStorageDirectory());
    }

    /**
     * Writes the bitmap as PNG at quality 100 to a temporary file named with a random number from
     * 0 to 99999999, hashes it, then moves it into the wallpaper folder as wallpaper- followed by
     * the first 10 hex digits of the hash and .png. Identical images therefore get the same name.
     * Returns the absolute path, or null if creating a folder, deleting a stale temp file, writing
     * or renaming fails.
     */
    @SuppressLint("DefaultLocale")
    private static String saveImageToLocalStore(Bitmap bitmap) {
        // An undecodable download has no bitmap: nothing is written.
        if (bitmap == null) return null;
        File temporaryDir = new File(String.format("%s/Temp", GetRootStorageDirectory()));
        if (!temporaryDir.exists()) {
            if (!temporaryDir.mkdirs()) {
                Log.e(LogTAG, "Can not create "+temporaryDir.getAbsolutePath());
                return null;
            }
        }
        int fileNameNum = new Random().nextInt(100000000);
        String fileName = String.format("hbn-temporary-%d.png", fileNameNum);
        File f = new File(temporaryDir, fileName);
        // A leftover temp file with the same random name is removed first, so the new image
        // replaces it.
        if (f.exists() && !f.delete()) {
            Log.e(LogTAG, "Can not delete "+f.getAbsolutePath());
            return null;
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            String sha256sum = calculateSha256(f);

            File wallpaperDir = new File(GetWallpaperDirectory());
            if (!wallpaperDir.exists()) {
                if (!wallpaperDir.mkdirs()) {
                    Log.e(LogTAG, "Can not create "+wallpaperDir.getAbsolutePath());
                    return null;
                }
            }

            // Ten hex digits keep 40 of the hash's 256 bits in the name.
            String newFileName = String.format("wallpaper-%s.png", sha256sum.substring(0, 10));
            File savedImageFile = new File(wallpaperDir, newFileName);
            if (f.renameTo(savedImageFile)) {
                return savedImageFile.getAbsolutePath();
            } else {
                Log.e(LogTAG, String.format("Can not rename %s to %s", f.getAbsoluteFile(), savedImageFile.getAbsoluteFile()));
                return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Inserts the snapshot at its query position, maps it to a Wallpaper and starts a background
     * download of its url.
     */
    protected void onDocumentAdded(DocumentChange change) {
        QueryDocumentSnapshot document = change.getDocument();
        mSnapshots.add(change.getNewIndex(), document);

        Wallpaper wallpaper = document.toObject(Wallpaper.class);
        String url = wallpaper.getUrl();

        // Each document gets its own DownloadTask; putUrlAsWallpaper skips the download when the
        // url already maps to an existing file.
        new DownloadTask().execute(url);
    }

    /**
     * Same as the two-argument form, with no listener.
     */
    @SuppressLint({"StaticFieldLeak", "ObsoleteSdkInt"})
    public static void putUrlAsWallpaper(String url) {
        putUrlAsWallpaper(url, null);
    }

    /**
     * Returns only after the background download, decode and save have finished, because it waits
     * on the task with get; a url that is already stored with an existing file returns at once.
     * The listener hears the result in onPostExecute or onCancelled, which AsyncTask runs on the
     * main thread.
     */
    @SuppressLint({"StaticFieldLeak", "ObsoleteSdkInt"})
    public static void putUrlAsWallpaper(String url, putUrlAsWallpaperListener listener) {
        String storedFilename = GetUrlAsFilename(url);
        // Both checks are needed: the list can name a file deleted since it was recorded, and in
        // that case the image is fetched again.
        if ((storedFilename != null) && (new File(storedFilename)).exists()) {
            // Already stored: the listener gets the stored file at once.
            if (listener != null) listener.onBitmapSaved(storedFilename);
            return;
        }

        final String imageUrl = url;
        final putUrlAsWallpaperListener callback = listener;
        AsyncTask<Void, Void, String> newTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                URL url;
                HttpURLConnection connection = null;
                //Download the image over an http connection
                try {
                    url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();

                    //Use BitmapFactory to decode the binary stream the inputStream() method returns into a bitmap
                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    // saveImageToLocalStore returns null for a stream that does not decode, so an
                    // entry is recorded only for a written file.
                    String filename = saveImageToLocalStore(bitmap);
                    if (filename != null) {
                        // Recording runs on the background thread and waits for the shared lock.
                        SaveUrlAsFilename(imageUrl, filename);
                        Log.d(LogTAG, bitmap.toString());
                    } else {
                        return null;
                    }

                    return filename;

                } catch (Throwable e) {
                    return null;
                } finally {
                    // Disconnect runs on every path to release the connection.
                    if(connection!=null)
                    {
                        connection.disconnect();
                    }
                }
            }

            // Runs only if the task is cancelled; failures instead reach onPostExecute with a null
            // filename.
            @Override
            protected void onCancelled() {
                if (callback != null) {
                    callback.onBitmapSaveError();
                }
            }

            @Override
            protected void onPostExecute(String wallpaperFilename) {
                if (callback != null) {
                    callback.onBitmapSaved(wallpaperFilename);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try {
            // Blocks the calling thread until doInBackground returns; exceptions from the wait are
            // logged and reported, not rethrown.
            newTask.get();
        } catch (ExecutionException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Downloads the document's url again, which is skipped when it is already stored, and replaces
     * or moves the snapshot.
     */
    protected void onDocumentModified(DocumentChange change) {
        String url = change.getDocument().toObject(Wallpaper.class).getUrl();
        new DownloadTask().execute(url);

        if (change.getOldIndex() == change.getNewIndex()) {
            // Item changed but remained in the same position
            mSnapshots.set(change.getOldIndex(), change.getDocument());
        } else {
            // Item changed and changed position
            mSnapshots.remove(change.getOldIndex());
            // Removing first shifts later items down, and the new index is counted in that
            // shortened list.
            mSnapshots.add(change.getNewIndex(), change.getDocument());
        }
    }

    /**
     * Removes by the old index reported for the change.
     */
    protected void onDocumentRemoved(DocumentChange change) {
        mSnapshots.remove(change.getOldIndex());
    }

    /**
     * Runs putUrlAsWallpaper for each given url in turn, and each call blocks this task's thread
     * until that image is saved, so urls passed to one task load one after another.
     */
    private static class DownloadTask extends AsyncTask<String, Void, Void> {

        public DownloadTask() {
            super();
        }

        @Override
        protected Void doInBackground(String... urls) {
            for (String urlToDownload : urls) {
                Log.d(LogTAG, "File " + urlToDownload + " start loading");
                TinderBackgroundImagesAdapter.putUrlAsWallpaper(urlToDownload);
                Log.d(LogTAG, "File " + urlToDownload + " downloaded");
            }
            return null;
        }
    };

    /**
     * Reports listener errors to Crashlytics and the log; subclasses can override it.
     */
    protected void onError(FirebaseFirestoreException e) {
        Crashlytics.logException(e);
        Log.w(LogTAG, "onError", e);
    }

    /**
     * Hook called after each snapshot is applied; empty here so subclasses can override it.
     */
    protected void onDataChanged() { }
}
