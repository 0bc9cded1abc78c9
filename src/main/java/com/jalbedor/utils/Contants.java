package com.jalbedor.utils;

/**
 * 应用常量
 */
public class Contants {
    /** 友盟 AppKey（占位值，发布时替换为真实值） */
    public static final String UMENG_CHANNEL_KEY = "umeng_app_key_placeholder";
}
