/*
 * Configures the splash screen driven by BaseSplashActivity. initSDK chooses the ad mode from a
 * fixed audit time: before it, the app is marked ad-free; after it, the ad SDK is initialized.
 * Analytics is then set up with the app's channel. gotoMain opens MainActivity, and the VIP/no-ad
 * button routes either to login or to the membership screen. Back and Home key presses are
 * consumed here.
 */
package com.jalbedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.blankj.utilcode.util.SPStaticUtils;
import com.jalbedor.app.MyApplication;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.lib.ui.splash.BaseSplashActivity;
import com.jalbedor.lib.ui.splash.SplashActivityLifecycleCallBack;
import com.jalbedor.lib.ui.splash.TTAdManagerHolder;
import com.jalbedor.lib.utils.SlVideoSDKCallBack;
import com.jalbedor.login.ui.MemberVipActivity;
import com.jalbedor.login.ui.UserLoginActivity;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.utils.Contants;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.commonsdk.UMConfigure;

public class SplashActivity extends BaseSplashActivity {


    @Override
    protected void startAction() {



    }

    @Override
    protected void gotoMain() {
        SplashActivityLifecycleCallBack.NoPermission();
        // 这里可以跳转到主界面
        startActivity(new Intent(this,MainActivity.class));
    }
    @Override
    protected void initSDK() {
        // 初始化广告SDK
        String auditTime = "2025年07月08日11时";
        // Before the audit time the ad SDK is never initialized and isAdFree is set instead, which
        // MyFragment reads to hide its ad-free entry.
        if (!AdManager.isOverAuditTime(auditTime)) {
            AdManager.isAdFree = true;
        } else {
            TTAdManagerHolder.init(MyApplication.getAppContext());

        }
        // 记录渠道和初始化友盟
        String channelId = AnalyticsConfig.getChannel(this);
        // The channel id read from AnalyticsConfig is passed to the analytics init so reports
        // carry the install channel; the next two lines turn SDK logging off and encryption on.
        UMConfigure.init(this, Contants.UMENG_CHANNEL_KEY, channelId, UMConfigure.DEVICE_TYPE_PHONE, null);
        UMConfigure.setLogEnabled(false);
        UMConfigure.setEncryptEnabled(true);




    }

    @Override
    protected void initCode() {

    }

    @Override
    public boolean isOpenAd() {
        return false;
    }

    @Override
    public boolean isTest() {
        return false;
    }

    @Override
    protected void onVipNoAdClick() {
        // Opens the login screen only when the "isLogin" flag is set and the user has not yet
        // logged in successfully; in every other case it opens the membership screen with the IDs
        // it needs as extras.
        if (SPStaticUtils.getBoolean("isLogin")
                && !SharedPUtils.getUserSuccess(this)) {
            Intent intent = new Intent(this, UserLoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MemberVipActivity.class);
            intent.putExtra("user_WxAppid", ADConstant.WE_CHAT_ID);
            intent.putExtra("AuthSDKInfoStr", ADConstant.ONE_LOGIN);
            intent.putExtra("kfNumber", ADConstant.KF_NUMBER);
            intent.putExtra("clsName", SlVideoSDKCallBack.class.getName());
            startActivity(intent);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so these presses never reach the default handling in
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true; // Consume back and home key presses
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }



}
