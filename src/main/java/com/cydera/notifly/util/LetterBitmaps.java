package com.cydera.notifly.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Avatar made of the first letter of a text: white, centred on a grey square.
 */
public class LetterBitmaps {

    public static Bitmap create(int size, String text) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        String trimmed = text.trim();
        bitmap.eraseColor(0xFF9E9E9E);

        if (trimmed.length() > 0) {
            String letter = new String(Character.toChars(trimmed.codePointAt(0))).toUpperCase();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            paint.setColor(Color.WHITE);
            paint.setTextSize(size * 0.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);

            // The baseline that centres the glyph box vertically.
            new Canvas(bitmap).drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        }

        return bitmap;
    }
}
