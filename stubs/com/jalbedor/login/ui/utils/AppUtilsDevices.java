package com.jalbedor.login.ui.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Replacement for the maker's device helper: SIM state and whether mobile data is switched on.
 */
public class AppUtilsDevices {

    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** 通过反射读取移动数据开关 */
    public static boolean isMobileEnableReflex(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return (boolean) TelephonyManager.class.getMethod("getDataEnabled").invoke(tm);
        } catch (Exception e) {
            return false;
        }
    }
}
