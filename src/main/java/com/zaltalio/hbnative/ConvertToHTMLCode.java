package com.zaltalio.hbnative;

import android.text.TextUtils;

/**
 * Turns plain text into HTML that shows it as written.
 */
public class ConvertToHTMLCode {
    /**
     * The characters HTML reads as markup (&, <, >, " and ') become HTML codes, so "Fish & <Chips>"
     * becomes "Fish &amp; &lt;Chips&gt;".
     */
    public static String convertToHTMLCodes(String text) {
        return TextUtils.htmlEncode(text);
    }
}
