package com.jalbedor.lib.utils;

import android.app.Activity;
import android.content.Intent;

import com.jalbedor.lib.ui.AdSettingActivity;

/**
 * Stand-in for the maker's helper: opens the ad-settings stand-in screen.
 */
public class HelpUtils {
    public static void startAdSetActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AdSettingActivity.class));
    }
}
