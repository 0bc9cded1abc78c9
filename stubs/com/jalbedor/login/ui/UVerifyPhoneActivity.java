package com.jalbedor.login.ui;

import com.jalbedor.lib.ui.NoticeActivity;

/**
 * Stand-in for the maker's one-tap phone sign-in (not rebuilt): says so; nobody is logged in.
 */
public class UVerifyPhoneActivity extends NoticeActivity {
    public UVerifyPhoneActivity() {
        super("本机号码一键登录在此版本中不可用");
    }
}
