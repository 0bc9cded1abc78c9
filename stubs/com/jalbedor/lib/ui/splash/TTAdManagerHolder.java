package com.jalbedor.lib.ui.splash;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK start-up (no ad network here): logs that it was initialised.
 */
public class TTAdManagerHolder {
    public static void init(Context context) {
        Log.i("TTAdManagerHolder", "ad SDK initialised for " + context.getPackageName());
    }
}
