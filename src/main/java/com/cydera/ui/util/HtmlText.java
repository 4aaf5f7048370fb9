package com.cydera.ui.util;

import android.os.Build;
import android.text.Html;

/**
 * Html.fromHtml with the legacy mode on API 24 and later.
 */
public class HtmlText {

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }

        return Html.fromHtml(html);
    }
}
