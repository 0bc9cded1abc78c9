package com.jalbedor.baselibrary.utils;

import android.content.Context;
import android.content.Intent;

import com.jalbedor.baselibrary.activity.CommonWebViewActivity;

/**
 * Stand-in for the maker's helper: the agreement pages live on the maker's server, so this opens
 * the web screen with the page's title only.
 */
public class CommonUtils {
    public static void startPrivacyActivity(Context context, String title) {
        Intent intent = new Intent(context, CommonWebViewActivity.class);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }
}
