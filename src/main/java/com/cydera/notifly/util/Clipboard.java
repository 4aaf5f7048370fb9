/*
 * Reads the first item of the primary clip as text; coerceToText also turns non-text items such as
 * URIs into text, and isEmpty counts a missing clip and an empty string alike.
 */
package com.cydera.notifly.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

/**
 * Reads the text of the primary clip.
 */
public class Clipboard {

    public static boolean isEmpty(Context context) {
        return TextUtils.isEmpty(getText(context));
    }

    /**
     * Null when the clipboard holds nothing.
     */
    public static CharSequence getText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();

        // Both checks are needed because getPrimaryClip may return null and getItemAt(0) fails on
        // a clip with no items.
        return clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(context) : null;
    }
}
