/*
 * Firestore maps a tag document onto this plain object through its getter and setter pairs, and
 * ignores document fields that have no matching property. The document id is not a field of the
 * document, so callers copy it in with set_documentKey after toObject.
 */
package com.zaltalio.hbnative.DataContract;

import com.google.firebase.firestore.IgnoreExtraProperties;

import java.util.HashMap;

@IgnoreExtraProperties
public class Tag {
    private String _documentKey;
    private String titleDefault;
    private String symlink;
    private String icon, image;
    private boolean inMainMenu;
    private HashMap<String, String> title;
    private HashMap<String, String> titleSort;

    public String getTitleDefault() {
        return titleDefault;
    }

    public void setTitleDefault(String titleDefault) {
        this.titleDefault = titleDefault;
    }

    public String getSymlink() {
        return symlink;
    }

    /**
     * The symlink may be stored as text or as a number. Any non-String value is kept as its
     * toString text, so Long 42 becomes "42". ArticleListFragment can then compare that String and
     * pass it to whereArrayContains.
     */
    public void setSymlink(Object symlink) {

        if (symlink instanceof String)
            this.symlink = (String) symlink;
        else if (symlink instanceof Long)
            this.symlink = symlink.toString();
        else if (symlink instanceof Integer)
            this.symlink = symlink.toString();
        else this.symlink = symlink.toString();
    }


    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean getInMainMenu() {
        return inMainMenu;
    }

    public void setInMainMenu(boolean inMainMenu) {
        this.inMainMenu = inMainMenu;
    }

    /**
     * Title text keyed by String. The toolbar title in ArticleListFragment comes from
     * getTitleDefault, not from this map.
     */
    public HashMap<String, String> getTitle() {
        return title;
    }

    public void setTitle(HashMap<String, String> title) {
        this.title = title;
    }

    public HashMap<String, String> getTitleSort() {
        return titleSort;
    }

    public void setTitleSort(HashMap<String, String> title) {
        this.titleSort = title;
    }

    public String get_documentKey() {
        return _documentKey;
    }

    public void set_documentKey(String _documentKey) {
        this._documentKey = _documentKey;
    }
}
