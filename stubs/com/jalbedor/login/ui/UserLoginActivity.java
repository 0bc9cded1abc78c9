package com.jalbedor.login.ui;

import com.jalbedor.lib.ui.NoticeActivity;

/**
 * Stand-in for the maker's sign-in screen (sign-in is not rebuilt): says so; nobody is logged in.
 */
public class UserLoginActivity extends NoticeActivity {
    public UserLoginActivity() {
        super("登录服务在此版本中不可用");
    }
}
