package com.jalbedor.lib.ui.splash;

/**
 * Stand-in for the maker's splash life-cycle hook: the app has no background splash ad, so
 * leaving the splash without asking for permissions needs nothing here.
 */
public class SplashActivityLifecycleCallBack {
    public static void NoPermission() {
    }
}
