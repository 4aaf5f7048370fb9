package com.cydera.notifly.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps as plain strings (PNG in Base64) so they travel in Parcels and preferences, and a few
 * conversions.
 */
public class BitmapUtils {

    /**
     * The bitmap as Base64-encoded PNG, or null for a null bitmap.
     */
    public static String encode(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The bitmap encoded by {@link #encode(Bitmap)}, or null for null, "" or undecodable data.
     */
    public static Bitmap decode(String data) {
        if (data == null || data.length() == 0) return null;
        try {
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * The drawable drawn into a bitmap of its intrinsic size, or null for a null drawable.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) return null;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect bounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }

    /**
     * A square icon of size px with the source bitmap scaled into it, padding px from each edge.
     * A null source gives null.
     */
    public static Bitmap createIcon(int size, int padding, Bitmap source) {
        if (source == null) return null;
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawBitmap(source, null, new Rect(padding, padding, size - padding, size - padding), null);
        return icon;
    }
}
