/*
 * Stores bitmaps as encoded strings in a private SharedPreferences file, so cached images outlive
 * the process. put encodes and writes on an AsyncTask worker thread, while contains and get read
 * at once on the calling thread, so a get made right after put can still return null. Every public
 * method checks the preferences reference first; a null context or release() leaves it null, and
 * then each call only logs an error.
 */
package com.cydera.notifly.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.cydera.notifly.util.BitmapUtils;

public class BitmapCache {
    /**
     * Null when the constructor got a null context or after release(); each method tests it before
     * use.
     */
    private SharedPreferences preferences;

    //region Contructors/Inititialize

    public BitmapCache(Context context) {
        // The file name is the package name plus "_cache", so for a package "a.b" the data goes to
        // "a.b_cache".
        if (context != null) preferences = context.getSharedPreferences(context.getPackageName() + "_cache", Context.MODE_PRIVATE);
    }
    //endregion

    public void release() {
        // After this, put, contains and get only log an error and return false or null.
        preferences = null;
    }

    /**
     * Null keys or bitmaps are logged and dropped. Otherwise nothing is written before the
     * background task runs, and apply() then saves to disk asynchronously.
     */
    public void put(String key, Bitmap bitmap) {
        if (preferences == null) Log.e(getClass().getName(), "put() - Preferences was null.");
        else if (key == null || bitmap == null) Log.e(getClass().getName(), "put() - Key or bitmap was null.");
        else new AsyncTask<Void, Void, Void>() {

            private SharedPreferences prefs;
            private String cacheKey;
            private Bitmap bitmap;

            // The task keeps its own reference to the preferences, so a release() made after put
            // returns does not stop this write.
            public AsyncTask<Void, Void, Void> setParams(SharedPreferences prefs, String cacheKey, Bitmap bitmap) {
                this.prefs = prefs;
                this.cacheKey = cacheKey;
                this.bitmap = bitmap;
                return this;
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (prefs == null || cacheKey == null || bitmap == null) return null;
                try {
                    // Any exception from encoding or writing is printed and dropped, so a failed
                    // put leaves no entry and tells the caller nothing.
                    prefs.edit().putString(cacheKey, BitmapUtils.encode(bitmap)).apply();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Clearing the fields after the task finishes keeps the finished task object from
                // holding the bitmap.
                prefs = null;
                cacheKey = null;
                bitmap = null;
            }
        }.setParams(preferences, key, bitmap).execute();
    }

    public boolean contains(String key) {
        boolean available = false;
        if (preferences == null) Log.e(getClass().getName(), "available() -Preferences was null.");
        else if (key == null) Log.e(getClass().getName(), "available() - Key was null.");
        else available = preferences.getString(key, null) != null;
        return available;
    }

    public Bitmap get(String key) {
        Bitmap bitmap = null;
        if (preferences == null) Log.e(getClass().getName(), "get() - Preferences was null.");
        else if (key == null) Log.e(getClass().getName(), "get() - Key was null.");
        else try {
            // A missing key passes null to BitmapUtils.decode. If decoding throws, the exception
            // is printed and get returns null.
            bitmap = BitmapUtils.decode(preferences.getString(key, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
