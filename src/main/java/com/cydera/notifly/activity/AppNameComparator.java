/*
 * Wraps a Collator built for the context's current locale, so string comparison follows that
 * locale's collation rules instead of raw character codes.
 */
package com.cydera.notifly.activity;

import android.content.Context;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders app names alphabetically, as the user's locale sorts them.
 */
class AppNameComparator implements Comparator<String> {

    private final Collator collator;

    AppNameComparator(Context context) {
        // The locale is read once here, so a later change of the device locale does not affect an
        // existing instance.
        collator = Collator.getInstance(context.getResources().getConfiguration().locale);
    }

    @Override
    public int compare(String first, String second) {
        return collator.compare(first, second);
    }
}
