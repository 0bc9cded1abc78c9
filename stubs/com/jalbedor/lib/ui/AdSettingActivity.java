package com.jalbedor.lib.ui;

/**
 * Stand-in for the maker's ad-settings screen (no ad network here): says so.
 */
public class AdSettingActivity extends NoticeActivity {
    public AdSettingActivity() {
        super("广告设置：当前版本未接入广告服务");
    }
}
