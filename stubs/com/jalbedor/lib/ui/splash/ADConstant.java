package com.jalbedor.lib.ui.splash;

/**
 * Stand-in for the maker's ad constants: placeholders, not real keys.
 */
public class ADConstant {
    public static final String WE_CHAT_ID = "wechat_app_id_placeholder";
    public static final String ONE_LOGIN = "one_login_key_placeholder";
    public static final String KF_NUMBER = "kf_number_placeholder";
    /** 插屏广告间隔（分钟） */
    public static final int AD_MIN_DURATION = 1;
    public static final int AD_AUDITING_DURATION = 60;
}
