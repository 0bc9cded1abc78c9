/*
 * Main screen with two tabs, home and "my", switched through a RadioGroup that swaps fragments in
 * fl_content. When the power-receiver flag is set, it clears the flag and forwards to the splash
 * screen. A network registration is made in onCreate and released in onDestroy. Every tab change,
 * and every return to the foreground, schedules an interstitial ad unless ads are disabled.
 */
package com.jalbedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentTransaction;

import com.jalbedor.R;
import com.jalbedor.baselibrary.activity.BaseActivity;
import com.jalbedor.common.CommConstant;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ad.NewInteractionExpressUtils;
import com.jalbedor.lib.ui.splash.ADConstant;
import com.jalbedor.login.ui.utils.SharedPUtils;
import com.jalbedor.utils.ServiceUtils;

import me.jessyan.autosize.AutoSize;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private RadioGroup radioGroupMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is cleared first so the next creation follows the normal path; code after
        // finish() still runs, so the network registration below is made and is released in
        // onDestroy.
        if (CommConstant.IS_POWERRECEIVER) {//判断是否是充电流程拉起来的
            CommConstant.IS_POWERRECEIVER = false;
            Intent splashIntent = new Intent(this, SplashActivity.class);
            startActivity(splashIntent);//启动欢迎页
            finish();//结束当前页面
        }
        ServiceUtils.registNetWork(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {//页面被激再次活时，不会走onCreate，走onNewIntent,并且把参数intent传过来
        super.onNewIntent(intent);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按键时取消AutoSize适配
        AutoSize.cancelAdapt(this);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves both real taps and the direct call in initView. Each change first schedules an ad,
     * then puts a new fragment instance into fl_content; ids other than the two tabs still get the
     * ad but no fragment change.
     */
    private RadioGroup.OnCheckedChangeListener onChangedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            showScreenAd();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            switch (checkedId) {
                case R.id.rb_home:
                    fragmentTransaction.replace(R.id.fl_content,new MainFragment()).commit();
                    break;
                case R.id.rb_my:
                    fragmentTransaction.replace(R.id.fl_content, new MyFragment()).commit();
                    break;
            }
        }
    };
    @Override
    protected int getLayout() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        radioGroupMain = findViewById(R.id.rg_main);
        radioGroupMain.setOnCheckedChangeListener(onChangedListener);
        getSupportFragmentManager().beginTransaction().add(R.id.fl_content, new MainFragment()).commit();

        // Calling the listener directly runs the home-tab path, including the ad check, without
        // changing the group's checked state.
        onChangedListener.onCheckedChanged(radioGroupMain,R.id.rb_home);

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServiceUtils.unRegistNetWork(this);

    }
    @Override
    public String getName() { return "main"; }

    @Override
    public boolean isOpenAd(){
        // VIP users report that ads should not open.
        return !SharedPUtils.getIsVip(this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the ad check each time the screen becomes visible again, not only on tab
        // changes.
        showScreenAd();//页面重新可见时刷新一下广告
    }

    private void showScreenAd() {
        boolean adFree = AdManager.isAdFree();
        if (!adFree) {
            // isVisibleToUser is read when the runnable runs 500 ms later, so leaving the screen
            // within that delay suppresses the ad.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isVisibleToUser) {
                        // The result only picks which display duration is passed on; the ad call
                        // is made in both branches.
                        boolean isOver = AdManager.isOverAuditTime("2025年07月08日11时");
                        if (isOver) {//审核时间已过
                            NewInteractionExpressUtils.showExpressAdByDay(MainActivity.this, ADConstant.AD_MIN_DURATION);
                        } else {//正在审核中
                            NewInteractionExpressUtils.showExpressAdByDay(MainActivity.this, ADConstant.AD_AUDITING_DURATION);
                        }
                    }
                }
            },500);
        }
    }
}
