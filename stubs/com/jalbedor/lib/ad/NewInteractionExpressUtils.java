package com.jalbedor.lib.ad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the maker's interstitial ad (no ad network here): shows nothing, logs the request.
 */
public class NewInteractionExpressUtils {
    public static void showExpressAdByDay(Activity activity, int duration) {
        Log.i("NewInteractionExpress", "interstitial asked by " + activity.getClass().getSimpleName() + ", duration " + duration);
    }
}
