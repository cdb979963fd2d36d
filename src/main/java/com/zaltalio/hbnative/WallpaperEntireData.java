/*
 * Gson root for the stored list of url-to-file wallpaper pairs.
 */
package com.zaltalio.hbnative;

import java.util.ArrayList;

class WallpaperEntireData {
    ArrayList<WallpaperDatum> data;
}
