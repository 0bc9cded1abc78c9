package com.jalbedor.baselibrary.utils;

import android.util.Log;

/**
 * Stand-in for the maker's analytics reporter (its server can't be had): logs each event.
 */
public class ApiUtils {
    public static void report(String event) {
        Log.i("ApiUtils", "report: " + event);
    }
}
