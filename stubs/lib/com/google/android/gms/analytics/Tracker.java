/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no registry
 * serves here. It has only the members that the app calls, and writes each hit to the log
 * instead of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Only logs, unlike Google Analytics, which dispatches the hit.
     */
    public void send(Map<String, String> params) {
        Log.d("Tracker", "screen=" + mScreenName + " " + params);
    }
}
