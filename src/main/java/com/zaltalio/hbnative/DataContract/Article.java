package com.zaltalio.hbnative.DataContract;

import com.google.firebase.firestore.IgnoreExtraProperties;

/**
 * Firestore model of an article. Document fields without a matching property (time, tags,
 * containTags) are ignored when mapping.
 */
@IgnoreExtraProperties
public class Article {
    /**
     * Not read from the document fields. Callers fill it from the snapshot id.
     */
    private String _documentKey;
    private String title;
    private String before_cut, after_cut;
    private String image_url, icon;
    private String _TinderBackgroundImage;

    public String getTitle() {
        return title;
    }

    public String getBefore_cut() {
        return before_cut;
    }

    public String getAfter_cut() {
        return after_cut;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Url of the wallpaper shown behind the card, or null to pick one by the document key.
     */
    public String get_TinderBackgroundImage() {
        return _TinderBackgroundImage;
    }

    public String get_documentKey() {
        return _documentKey;
    }

    public void set_documentKey(String _documentKey) {
        this._documentKey = _documentKey;
    }
}
