package com.cydera.util;

import android.content.Context;

import java.util.Collection;

/**
 * The global blacklist: apps during which no heads show.
 */
public class Blacklist {

    /**
     * True when the app now in the foreground is one of the blacklisted packages.
     */
    public static boolean contains(Context context, Collection<String> blacklist) {
        if (blacklist == null || blacklist.isEmpty()) return false;
        String foreground = Poller.getForeground(context);
        return foreground != null && blacklist.contains(foreground);
    }
}
