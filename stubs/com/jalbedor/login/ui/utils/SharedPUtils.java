package com.jalbedor.login.ui.utils;

import android.content.Context;

/**
 * Stand-in for the maker's sign-in store: reads the stored flags, false unless set. Nothing in
 * the app sets them.
 */
public class SharedPUtils {
    private static final String PREF_NAME = "login_info";

    public static boolean getUserSuccess(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("user_success", false);
    }

    public static boolean getIsVip(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean("is_vip", false);
    }
}
