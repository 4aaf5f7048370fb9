// Stand-in for the app's analytics tracker (no analytics service is reached here): every hit is
// logged.
package com.cydera.notifly.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {

    public static void sendScreenView(EventHit hit) {
        send("screen", hit);
    }

    public static void sendEvent(EventHit hit) {
        send("event", hit);
    }

    private static void send(String type, EventHit hit) {
        Log.d("Analytics", type + " " + hit);
    }

    public static class EventHit {

        private Context context;
        private String screenName;
        private String category;
        private String action;

        public EventHit setContext(Context context) {
            this.context = context;
            return this;
        }

        public EventHit setScreenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public EventHit setCategory(String category) {
            this.category = category;
            return this;
        }

        public EventHit setAction(String action) {
            this.action = action;
            return this;
        }

        @Override
        public String toString() {
            return "screen=" + screenName + " category=" + category + " action=" + action;
        }
    }
}
