package com.cydera.ui.icon;

import android.content.Context;

/**
 * One entry of the app palette: a primary colour with its darker shade, an accent and a readable text colour.
 * Index 1 to 18 follow the Material hues (1 red ... 10 green ... 14 amber, 18 grey), 0 is blue grey,
 * 19 the dark theme and 20 the light theme.
 */
public class AppIcon {

    private static final int[][] PALETTE = {
            // primary, secondary, accent, text
            {0xFF607D8B, 0xFF455A64, 0xFF90A4AE, 0xFFFFFFFF}, // 0 blue grey
            {0xFFF44336, 0xFFD32F2F, 0xFFFF5252, 0xFFFFFFFF}, // 1 red
            {0xFFE91E63, 0xFFC2185B, 0xFFFF4081, 0xFFFFFFFF}, // 2 pink
            {0xFF9C27B0, 0xFF7B1FA2, 0xFFE040FB, 0xFFFFFFFF}, // 3 purple
            {0xFF673AB7, 0xFF512DA8, 0xFF7C4DFF, 0xFFFFFFFF}, // 4 deep purple
            {0xFF3F51B5, 0xFF303F9F, 0xFF536DFE, 0xFFFFFFFF}, // 5 indigo
            {0xFF2196F3, 0xFF1976D2, 0xFF448AFF, 0xFFFFFFFF}, // 6 blue
            {0xFF03A9F4, 0xFF0288D1, 0xFF40C4FF, 0xFFFFFFFF}, // 7 light blue
            {0xFF00BCD4, 0xFF0097A7, 0xFF18FFFF, 0xFFFFFFFF}, // 8 cyan
            {0xFF009688, 0xFF00796B, 0xFF64FFDA, 0xFFFFFFFF}, // 9 teal
            {0xFF4CAF50, 0xFF388E3C, 0xFF69F0AE, 0xFFFFFFFF}, // 10 green
            {0xFF8BC34A, 0xFF689F38, 0xFFB2FF59, 0xFF212121}, // 11 light green
            {0xFFCDDC39, 0xFFAFB42B, 0xFFEEFF41, 0xFF212121}, // 12 lime
            {0xFFFFEB3B, 0xFFFBC02D, 0xFFFFFF00, 0xFF212121}, // 13 yellow
            {0xFFFFC107, 0xFFFFA000, 0xFFFFD740, 0xFF212121}, // 14 amber
            {0xFFFF9800, 0xFFF57C00, 0xFFFFAB40, 0xFF212121}, // 15 orange
            {0xFFFF5722, 0xFFE64A19, 0xFFFF6E40, 0xFFFFFFFF}, // 16 deep orange
            {0xFF795548, 0xFF5D4037, 0xFFA1887F, 0xFFFFFFFF}, // 17 brown
            {0xFF9E9E9E, 0xFF616161, 0xFFBDBDBD, 0xFFFFFFFF}, // 18 grey
            {0xFF212121, 0xFF000000, 0xFF757575, 0xFFFFFFFF}, // 19 dark
            {0xFFE0E0E0, 0xFFBDBDBD, 0xFF9E9E9E, 0xFF212121}, // 20 light
    };

    public final int index;
    public final int primary;
    public final int secondary;
    public final int accent;
    public final int text;

    private AppIcon(int index) {
        this.index = index;
        primary = PALETTE[index][0];
        secondary = PALETTE[index][1];
        accent = PALETTE[index][2];
        text = PALETTE[index][3];
    }

    /**
     * The palette entry at index; an index outside 0..20 gives entry 0.
     */
    public static AppIcon create(Context context, int index) {
        return new AppIcon(index >= 0 && index < PALETTE.length ? index : 0);
    }
}
