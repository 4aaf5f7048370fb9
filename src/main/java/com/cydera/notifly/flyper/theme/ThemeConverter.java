/*
 * Maps an AppIcon's colours onto a new Flyper.Theme, using the icon's primary colour both as the
 * primary colour and as the background.
 */
package com.cydera.notifly.flyper.theme;

import com.cydera.flyper.Flyper;
import com.cydera.ui.icon.AppIcon;

public class ThemeConverter {

    public static Flyper.Theme convert(AppIcon icon) {
        Flyper.Theme theme = new Flyper.Theme();
        theme.primaryColor = icon.primary;
        theme.primaryDarkColor = icon.secondary;
        theme.accentColor = icon.accent;
        theme.toolbarTextColor = icon.text;
        theme.background = icon.primary;
        return theme;
    }
}
