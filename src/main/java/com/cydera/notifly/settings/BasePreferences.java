package com.cydera.notifly.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored settings, on SharedPreferences: one global file and one file per supported app.
 * Every getter reads the stored value live, so long-lived holders see what a settings screen wrote.
 */
public abstract class BasePreferences {

    protected final SharedPreferences preferences;

    protected BasePreferences(Context context, String name) {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    protected void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    protected void put(String key, Set<String> value) {
        preferences.edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    protected Set<String> getSet(String key) {
        return Collections.unmodifiableSet(new HashSet<>(preferences.getStringSet(key, Collections.<String>emptySet())));
    }

    /**
     * The settings every head shares.
     */
    public static class GlobalSettings extends BasePreferences {

        public GlobalSettings(Context context) {
            super(context, "com.cydera.notifly.settings");
        }

        /** Head size in px. */
        public int getSize(int defaultSize) {
            return preferences.getInt("size", defaultSize);
        }

        public void setSize(int size) {
            put("size", size);
        }

        public int getOffset() {
            return preferences.getInt("offset", 0);
        }

        public void setOffset(int offset) {
            put("offset", offset);
        }

        /** Head border in dp; 0 is none. */
        public int getBorder() {
            return preferences.getInt("border", 0);
        }

        public void setBorder(int border) {
            put("border", border);
        }

        /** One head per app instead of one per conversation. */
        public boolean isGrouping() {
            return preferences.getBoolean("grouping", false);
        }

        public void setGrouping(boolean grouping) {
            put("grouping", grouping);
        }

        /** Open the reply input as soon as a popup shows. */
        public boolean isAuto() {
            return preferences.getBoolean("auto", false);
        }

        public void setAuto(boolean auto) {
            put("auto", auto);
        }

        /** Close an app's heads while that app is in the foreground. */
        public boolean isAutoClose() {
            return preferences.getBoolean("auto_close", false);
        }

        public void setAutoClose(boolean autoClose) {
            put("auto_close", autoClose);
        }

        /** Put new heads where the last one was left. */
        public boolean isPosition() {
            return preferences.getBoolean("position", false);
        }

        public void setPosition(boolean position) {
            put("position", position);
        }

        public boolean isLockscreen() {
            return preferences.getBoolean("lockscreen", false);
        }

        public void setLockscreen(boolean lockscreen) {
            put("lockscreen", lockscreen);
        }

        /** 1 = left edge, 2 = right edge. */
        public int getSide() {
            return preferences.getInt("side", 2);
        }

        public GlobalSettings setAlignHorizontal(int side) {
            put("side", side);
            return this;
        }

        /** The remembered height in px (or the default), moved down by the offset. */
        public int getPosition(int defaultPosition, int offset) {
            return preferences.getInt("height", defaultPosition) + offset;
        }

        public void setAlignVertical(int height) {
            put("height", height);
        }

        /** Non-zero while the lock-screen setting is on: the windows then show over the lock screen. */
        public int getAppearance() {
            return isLockscreen() ? 1 : 0;
        }

        /** Head opacity in percent; nothing writes it. */
        public int getOpacity() {
            return preferences.getInt("opacity", 100);
        }

        /** Packages during which no heads show. */
        public Set<String> getBlacklist() {
            return getSet("blacklist");
        }

        public void setBlacklist(Set<String> blacklist) {
            put("blacklist", blacklist);
        }
    }

    /**
     * The settings of one supported app.
     */
    public static class AppSettings extends BasePreferences {

        public AppSettings(Context context, String packageName) {
            super(context, "com.cydera.notifly.settings." + packageName);
        }

        /** No heads for this app. */
        public boolean isDisabled() {
            return preferences.getBoolean("disabled", false);
        }

        public void setDisabled(boolean disabled) {
            put("disabled", disabled);
        }

        /** Dismiss the system notification once its head shows. */
        public boolean isCancel() {
            return preferences.getBoolean("cancel", false);
        }

        public void setCancel(boolean cancel) {
            put("cancel", cancel);
        }

        /** Remove the head when the system notification goes. */
        public boolean isBinded() {
            return preferences.getBoolean("binded", false);
        }

        public void setBinded(boolean binded) {
            put("binded", binded);
        }

        /** The app's palette index. */
        public int getColoring(int defaultIndex) {
            return preferences.getInt("color", defaultIndex);
        }

        public void setColor(int index) {
            put("color", index);
        }

        public boolean isBlocked(String conversation) {
            return getBlocked().contains(conversation);
        }

        public void block(String conversation) {
            Set<String> blocked = new HashSet<>(getBlocked());
            blocked.add(conversation);
            put("blocked", blocked);
        }

        public void unblock(String conversation) {
            Set<String> blocked = new HashSet<>(getBlocked());
            blocked.remove(conversation);
            put("blocked", blocked);
        }

        public Set<String> getBlocked() {
            return getSet("blocked");
        }

        /** Turn the screen on for a new head. */
        public boolean isWake() {
            return preferences.getBoolean("wake", false);
        }

        public void setWake(boolean wake) {
            put("wake", wake);
        }

        /** Dismiss the system notification when its head is thrown in the trash. */
        public boolean isRemove() {
            return preferences.getBoolean("remove", false);
        }

        public void setRemove(boolean remove) {
            put("remove", remove);
        }

        public boolean isBadge() {
            return preferences.getBoolean("badge", true);
        }

        public void setBadge(boolean badge) {
            put("badge", badge);
        }

        public int getBadgeColor(int defaultIndex) {
            return preferences.getInt("badge_color", defaultIndex);
        }

        public void setBadgeColor(int index) {
            put("badge_color", index);
        }

        /** 0 light, 1 dark. */
        public int getTheme() {
            return preferences.getInt("theme", 0);
        }

        public void setTheme(int theme) {
            put("theme", theme);
        }

        public boolean isMultiply() {
            return preferences.getBoolean("multiply", false);
        }

        public void setMultiply(boolean multiply) {
            put("multiply", multiply);
        }
    }
}
