package com.cydera.notifly.util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

/**
 * Works out how long to wait before acting on a notification, so that its sound can play out.
 */
public class Scheduler {

    /**
     * The delay in ms: the sound's duration when a sound is given and readable, else the fallback.
     */
    public static long schedule(Context context, Uri sound, long fallbackMs) {
        if (sound == null) return fallbackMs;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, sound);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : fallbackMs;
        } catch (RuntimeException exception) {
            return fallbackMs;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
