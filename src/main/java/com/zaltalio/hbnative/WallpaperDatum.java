/*
 * One stored pair linking an image url to its saved wallpaper file path.
 */
package com.zaltalio.hbnative;

class WallpaperDatum {
    String url;
    String filename;
}
