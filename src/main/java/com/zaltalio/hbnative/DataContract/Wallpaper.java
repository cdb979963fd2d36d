/*
 * Holds one wallpaper's url, which can be read through getUrl.
 */
package com.zaltalio.hbnative.DataContract;

public class Wallpaper {
    private String url, _documentKey;

    public String getUrl() {
        return url;
    }
}
