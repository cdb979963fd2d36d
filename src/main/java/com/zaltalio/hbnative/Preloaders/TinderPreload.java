/*
 * Fills the image caches used by the cards, off the main thread. Preload records the caller's
 * counter and runs MainPreload, which fetches the wallpaper collection. On success it queues a
 * loop that hands each unique url to TinderBackgroundImagesAdapter.putUrlAsWallpaper, then fetches
 * tags (only counted in the log) and articles newest first. Each article snapshot becomes a set of
 * local file names, whose bitmaps are decoded into RecyclerTinderAdapter.backgroundMap. The stages
 * add to and take from needCloseTaskCount in matching amounts, so once every stage has finished
 * the counter is back where Preload found it.
 */
package com.zaltalio.hbnative.Preloaders;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.zaltalio.hbnative.DataContract.Article;
import com.zaltalio.hbnative.DataContract.Wallpaper;
import com.zaltalio.hbnative.RecyclerAdapters.RecyclerTinderAdapter;
import com.zaltalio.hbnative.TinderBackgroundImagesAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class TinderPreload {
	private static final String LogTAG = "TinderPreload";

	/**
	 * Static and replaced by each Preload call, so overlapping calls with different counters all
	 * report to the counter passed last.
	 */
	private static AtomicInteger needCloseTaskCount;
	
	public static void Preload(AtomicInteger taskCount) {
		TinderPreload.needCloseTaskCount = taskCount;
		needCloseTaskCount.addAndGet(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// MainPreload only issues the wallpaper query and returns, so this decrement comes
				// before the fetched work ends; the later stages hold counts of their own.
				MainPreload();
				needCloseTaskCount.addAndGet(-1);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {}

			@Override
			protected void onCancelled() {
				needCloseTaskCount.addAndGet(-1);
			}
		}.execute();
	}

	private static void MainPreload() {
		needCloseTaskCount.addAndGet(1);
		// Created on first use as a concurrent map, so worker threads here can put bitmaps while
		// other threads read them.
		if(RecyclerTinderAdapter.backgroundMap == null) RecyclerTinderAdapter.backgroundMap = new ConcurrentHashMap<>();

		FirebaseFirestore db = FirebaseFirestore.getInstance();
		db.collection("/applications/crush-quotes-2/wallpaper")
			  .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@SuppressLint("StaticFieldLeak")
					@Override
					public void onComplete(@NonNull Task<QuerySnapshot> task) {
						if(!task.isSuccessful()) {
							Log.e(LogTAG, "Error getting documents: ", task.getException());
							needCloseTaskCount.addAndGet(-1);
							return;
						}
						QuerySnapshot querySnapshot = task.getResult();
						if(querySnapshot == null) {
							Log.e(LogTAG, "querySnapshot is null");
							needCloseTaskCount.addAndGet(-1);
							return;
						}

						// A set, so a url shared by several wallpaper documents is handed on only
						// once.
						final HashSet<String> listImageUrl = new HashSet<>();
						for(QueryDocumentSnapshot document : querySnapshot) {
							listImageUrl.add(document.toObject(Wallpaper.class).getUrl());
						}

						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								needCloseTaskCount.addAndGet(1);
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										// Budget of 5000 ms, checked only after each put. If the
										// first three urls take 5200 ms in total, the loop logs
										// 5.2 and stops after the third; a single slow put can
										// therefore run past the budget.
										long awaitTime = 5000;
										final long oldMS = SystemClock.uptimeMillis();
										boolean needReturn = false;
										for(String url : listImageUrl) {
											TinderBackgroundImagesAdapter.putUrlAsWallpaper(url);

											long workTime = SystemClock.uptimeMillis() - oldMS;
											if(workTime >= awaitTime) {
												Log.d(LogTAG, "loading await time: " + (workTime * 0.001));
												needCloseTaskCount.addAndGet(-1);
												needReturn = true;
												break;
											}

											if(needCloseTaskCount.get() == 0) {
												break;
											}
										}
										// needReturn keeps the timeout path from decrementing a
										// second time, so this task releases its count exactly
										// once.
										if(!needReturn) needCloseTaskCount.addAndGet(-1);
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {}

									@Override
									protected void onCancelled() {
										needCloseTaskCount.addAndGet(-1);
									}
								}.execute();
								// The tag and article fetches start right after the wallpaper loop
								// is queued, without waiting for it to finish.
								TinderPreloadTagsAndArticles();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {}

							@Override
							protected void onCancelled() {
								needCloseTaskCount.addAndGet(-1);
							}
						}.execute();
					}
			  });
	}

	private static void TinderPreloadTagsAndArticles() {
		// One count covers both queries below. The tag callback and loadImagesFromTask each
		// subtract one, and the extra subtraction balances the count MainPreload added.
		needCloseTaskCount.addAndGet(1);
		Log.d(LogTAG, "Start tinder preload");
		FirebaseFirestore db = FirebaseFirestore.getInstance();
		db.collection("/applications/crush-quotes-2/tags")
			  .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
					@Override
					public void onComplete(@NonNull Task<QuerySnapshot> task) {
						if(!task.isSuccessful()) {
							Log.e(LogTAG, "Error getting documents: ", task.getException());
							needCloseTaskCount.addAndGet(-1);
							return;
						}
			
						QuerySnapshot querySnapshot = task.getResult();
						if(querySnapshot == null) {
							Log.e(LogTAG, "querySnapshot is null");
							needCloseTaskCount.addAndGet(-1);
							return;
						}
						
						needCloseTaskCount.addAndGet(-1);
						Log.d(LogTAG, "Tinder tags count: " + (querySnapshot.size() - 1));
					}
			  });

		db.collection("/applications/crush-quotes-2/articles")
			  .orderBy("time", Query.Direction.DESCENDING)
			  .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
			@Override
			public void onComplete(@NonNull Task<QuerySnapshot> task) {
				loadImagesFromTask(task);
			}
		});
	}
	
	private static void loadImagesFromTask(Task<QuerySnapshot> task) {
		// isLocked keeps release from running when acquire was interrupted. The counter is
		// decremented in every case, even after a logged exception.
		boolean isLocked = false;
		try {
			_loadImagesFromTaskLock.acquire();
			isLocked = true;
			loadImagesFromTaskInner(task);
		} catch(Exception ex) {
			Crashlytics.logException(ex);
		}
		if(isLocked) _loadImagesFromTaskLock.release();

		needCloseTaskCount.addAndGet(-1);
	}

	private static void loadImagesFromTaskInner(Task<QuerySnapshot> task) {
		HashSet<String> listDocumentKey = new HashSet<>();
		HashSet<String> listImageUrl = new HashSet<>();

		// A failed fetch is logged and leaves backgroundMap unchanged.
		if(!task.isSuccessful()) {
			Exception ex = task.getException();
			if(ex != null) {
				Crashlytics.logException(ex);
				Log.w(LogTAG, "Tinder article preload error: " + ex.getMessage());
			}
			return;
		}
		QuerySnapshot querySnapshot = task.getResult();
		if(querySnapshot == null) return;
		for(QueryDocumentSnapshot document : querySnapshot) {
			String url = document.toObject(Article.class).get_TinderBackgroundImage();
			// An article without its own background image falls back to the wallpaper file chosen
			// for its document id; a url whose file name comes back null is dropped.
			if(url == null) listDocumentKey.add(document.getId());
			else listImageUrl.add(url);
		}
		Log.d(LogTAG, "Tinder article preload list."
					  + " listDocumentKey = " + listDocumentKey.size()
					  + "; listImageUrl = " + listImageUrl.size());

		// Collected into a set, so two articles that use the same file decode it only once.
		HashSet<String> filenames = new HashSet<>();
		for(String documentKey : listDocumentKey) {
			String filename = TinderBackgroundImagesAdapter.GetWallpaperFilenameForDocumentKey(documentKey);
			filenames.add(filename);
		}
		for(String url : listImageUrl) {
			String filename = TinderBackgroundImagesAdapter.GetUrlAsFilename(url);
			if(filename != null) filenames.add(filename);
		}
		loadBackgroundImageToRAM(filenames);
	}

	private static void loadBackgroundImageToRAM(HashSet<String> listFilename) {
		Log.d(LogTAG, "Tinder images loading to RAM."
					  + " loadBackgroundImageToRAM = " + listFilename.size());
		for(String filename : listFilename) {
			if(filename == null) continue;
			// Files already decoded, missing or unreadable are skipped, so repeated runs decode
			// each file at most once. A file that does not decode is skipped too.
			if(RecyclerTinderAdapter.backgroundMap.containsKey(filename)) continue;

			Bitmap bitmap = null;
			File file = new File(filename);
			if(!file.exists()) continue;
			if(!file.canRead()) continue;

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch(FileNotFoundException ex) {
				ex.printStackTrace();
				Crashlytics.logException(ex);
			}

			bitmap = BitmapFactory.decodeStream(fis);
			try {
				fis.close();
			} catch(IOException ex) {
				ex.printStackTrace();
				Crashlytics.logException(ex);
			}
			if(bitmap != null) RecyclerTinderAdapter.backgroundMap.put(filename, bitmap);
		}
		Log.d(LogTAG, "Tinder images loaded to RAM."
					  + " loadBackgroundImageToRAM = " + listFilename.size());
	}

	/**
	 * One fair permit: overlapping article snapshots are processed one at a time, in arrival
	 * order.
	 */
	private static final Semaphore _loadImagesFromTaskLock = new Semaphore(1, true);
}
