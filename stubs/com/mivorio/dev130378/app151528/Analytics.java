package com.mivorio.dev130378.app151528;

import android.util.Log;

/**
 * Stand-in for the analytics service: it logs what the pages report and sends nothing.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void trackDiagnostic(String category, String action, String label) {
        Log.i(TAG, "diagnostic " + category + " / " + action + " / " + label);
    }

    public static void trackActivity(String name) {
        Log.i(TAG, "activity " + name);
    }
}
