/*
 * Shows or hides the banner container and its close button according to AdManager.isAdFree(). When
 * they are shown, tapping close removes the container's children and hides the container.
 */
package com.jalbedor.utils;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbedor.lib.ad.AdManager;

/**
 * 横幅广告位：没有接入广告网络，不加载广告；免广告时隐藏广告位和关闭按钮
 */
public class AdUtils {

    public static void showBannerAd(Activity activity, String page, FrameLayout flAd, ImageView ivClose) {
        if (AdManager.isAdFree()) {
            flAd.setVisibility(View.GONE);
            ivClose.setVisibility(View.GONE);
            return;
        }
        // Both views are made visible explicitly because an earlier call may have hidden them.
        flAd.setVisibility(View.VISIBLE);
        ivClose.setVisibility(View.VISIBLE);
        // 点击关闭：清空并隐藏广告位
        ivClose.setOnClickListener(v -> {
            flAd.removeAllViews();
            flAd.setVisibility(View.GONE);
        });
    }
}
