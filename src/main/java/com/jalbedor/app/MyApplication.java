/*
 * Keeps the application context in a static field and initialises utilcode's Utils with this
 * Application at startup.
 */
package com.jalbedor.app;

import android.app.Application;
import android.content.Context;

import com.blankj.utilcode.util.Utils;

/**
 * 应用入口：保存应用上下文，并初始化 utilcodex（它自己的 provider 没有合并进清单）。
 */
public class MyApplication extends Application {
    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext returns null until this runs.
        sAppContext = getApplicationContext();
        Utils.init(this);
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
