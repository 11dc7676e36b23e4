// Stand-in for Firebase Analytics (Google's service can't be had here): events and user
// properties go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Event {
        public static final String SEARCH = "search";
    }

    public static final class Param {
        public static final String DESTINATION = "destination";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ORIGIN = "origin";
        public static final String SEARCH_TERM = "search_term";
    }

    /**
     * The Context is ignored here; Firebase uses it to reach the app's analytics.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.d("FirebaseAnalytics", name + "=" + value);
    }
}
