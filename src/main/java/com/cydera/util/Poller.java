/*
 * Runs a task on a main-looper Handler that posts itself again after every run. Each run scans
 * usage events from the last interval, keeps the watched packages that moved to the foreground and
 * not back out, and passes them to the callback. start and stop add and remove both the task and
 * the poller in the static running list, which refresh walks. getForeground uses the same scan
 * over the past day.
 */
package com.cydera.util;

import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every interval, on the main thread, reports which of the watched packages came to the
 * foreground, from the usage events (needs usage access; before API 22 nothing is found).
 */
public class Poller {

    public interface Callback {
        void onPackagesPolled(Collection<String> foreground);
    }

    public interface Condition {
        boolean shouldSkip();
    }

    /**
     * Pollers between start and stop, for refresh. Being static, this list holds each poller until
     * stop.
     */
    private static final List<Poller> running = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            poll();
            // Because the task reposts itself, the chain lasts until removeCallbacks. interval is
            // read at each run, so a new setInterval applies from the next delay.
            handler.postDelayed(this, interval);
        }
    };

    private Collection<String> packages;
    private Callback callback;
    private Condition condition;
    private int interval = 3000;
    private Context context;

    public Poller setPackages(Collection<String> packages) {
        this.packages = packages;
        return this;
    }

    public Poller setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public Poller setCondition(Condition condition) {
        this.condition = condition;
        return this;
    }

    public Poller setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public Poller start(Context context) {
        this.context = context.getApplicationContext();
        // Removing the pending run first keeps a repeated start from running two chains. The first
        // poll comes one interval later.
        handler.removeCallbacks(poll);
        handler.postDelayed(poll, interval);
        if (!running.contains(this)) {
            running.add(this);
        }
        return this;
    }

    public Poller stop(Context context) {
        handler.removeCallbacks(poll);
        running.remove(this);
        return this;
    }

    public void release() {
        packages = null;
        callback = null;
        condition = null;
        // The posted task is not cancelled here. Until stop, it keeps reposting and each poll
        // returns at once on the null context.
        context = null;
    }

    /**
     * Polls every started poller now, e.g. after a setting its condition reads has changed.
     */
    public static void refresh(Context context) {
        for (Poller poller : running) {
            // Swapping the pending delayed run for an immediate one polls now and restarts the
            // interval count from this moment.
            poller.handler.removeCallbacks(poller.poll);
            poller.handler.post(poller.poll);
        }
    }

    /**
     * The package last moved to the foreground within the past day, or null when unknown.
     */
    public static String getForeground(Context context) {
        String found = null;
        long latest = Long.MIN_VALUE;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : foreground(context, now - 24 * 60 * 60 * 1000L, now).entrySet()) {
            // The strict > keeps the first of equal times in HashMap order. Of times 1000 and
            // 2000, the package at 2000 wins.
            if (entry.getValue() > latest) {
                latest = entry.getValue();
                found = entry.getKey();
            }
        }
        return found;
    }

    private void poll() {
        // A skipped poll does not call the callback at all, unlike a poll that finds nothing and
        // reports an empty list.
        if (context == null || condition != null && condition.shouldSkip()) return;
        long now = System.currentTimeMillis();
        List<String> found = new ArrayList<>();
        // Only a move to the foreground within the last interval counts. With 3000 ms, an app
        // brought up 1 s ago is reported; one that has been in front for 5 s is not.
        for (String name : foreground(context, now - interval, now).keySet()) {
            if (packages != null && packages.contains(name)) {
                found.add(name);
            }
        }
        if (callback != null) {
            callback.onPackagesPolled(found);
        }
    }

    /**
     * Packages whose last event between begin and end moved them to the foreground, with its time.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static Map<String, Long> foreground(Context context, long begin, long end) {
        Map<String, Long> found = new HashMap<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return found;
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = manager == null ? null : manager.queryEvents(begin, end);
        UsageEvents.Event event = new UsageEvents.Event();
        // Events are applied in the order they are returned. A later background move removes a
        // package, and a later foreground move puts it back with the newer time.
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                found.put(event.getPackageName(), event.getTimeStamp());
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                found.remove(event.getPackageName());
            }
        }
        return found;
    }
}
