package com.jalbedor.login.ui;

import com.jalbedor.lib.ui.NoticeActivity;

/**
 * Stand-in for the maker's VIP purchase screen (billing is not rebuilt): says so; nobody pays and
 * nobody becomes VIP.
 */
public class MemberVipActivity extends NoticeActivity {
    public MemberVipActivity() {
        super("会员服务在此版本中不可用");
    }
}
