/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no package registry
 * here serves. It has only the members PrintTask calls and logs what it is given.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        Log.i("GoogleAnalytics", "newTracker " + trackingId);
        return new Tracker(trackingId);
    }
}
