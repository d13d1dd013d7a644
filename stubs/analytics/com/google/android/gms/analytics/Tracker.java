/*
 * Stand-in for Google Analytics' Tracker: it logs each hit it is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", trackingId + " send " + hit);
    }

    /** The flag PrintTask sets on its tracker before each use; it is only logged. */
    public void a(boolean flag) {
        Log.i("GoogleAnalytics", trackingId + " a(" + flag + ")");
    }
}
