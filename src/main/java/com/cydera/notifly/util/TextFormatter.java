package com.cydera.notifly.util;

import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Turns the links a text view shows into clickable links in one colour.
 */
public class TextFormatter {

    /**
     * mask is a Linkify mask (for example 3 = web addresses and e-mail addresses).
     */
    public static void apply(TextView textView, int mask, int color) {
        Linkify.addLinks(textView, mask);
        textView.setLinkTextColor(color);
    }
}
