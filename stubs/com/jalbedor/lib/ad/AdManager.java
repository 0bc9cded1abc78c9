package com.jalbedor.lib.ad;

import com.blankj.utilcode.util.SPStaticUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the maker's ad library (not served): the ad-free flag, the audit cut-off and the
 * count of rewarded videos watched today. One video gives 1 hour without ads, the third of a day
 * 24 hours.
 */
public class AdManager {
    private static final String KEY_WATCH_DATE = "ad_watch_date";
    private static final String KEY_WATCH_COUNT = "ad_watch_count";
    private static final String KEY_AD_FREE_UNTIL = "ad_free_until";
    private static final long HOUR = 60 * 60 * 1000L;

    public static boolean isAdFree = false;

    public static boolean isAdFree() {
        return isAdFree || System.currentTimeMillis() < SPStaticUtils.getLong(KEY_AD_FREE_UNTIL, 0);
    }

    /** 当前时间是否已过审核时间，格式如 2025年07月08日11时 */
    public static boolean isOverAuditTime(String auditTime) {
        try {
            Date time = new SimpleDateFormat("yyyy年MM月dd日HH时", Locale.CHINA).parse(auditTime);
            return System.currentTimeMillis() > time.getTime();
        } catch (ParseException e) {
            return true;
        }
    }

    public static int getTodayAdCount() {
        if (!today().equals(SPStaticUtils.getString(KEY_WATCH_DATE))) {
            return 0;
        }
        return SPStaticUtils.getInt(KEY_WATCH_COUNT, 0);
    }

    public static void onAdWatched() {
        int count = getTodayAdCount() + 1;
        SPStaticUtils.put(KEY_WATCH_DATE, today());
        SPStaticUtils.put(KEY_WATCH_COUNT, count);
        long until = System.currentTimeMillis() + (count >= 3 ? 24 : 1) * HOUR;
        SPStaticUtils.put(KEY_AD_FREE_UNTIL, Math.max(until, SPStaticUtils.getLong(KEY_AD_FREE_UNTIL, 0)));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
