package com.jalbedor.lib.ui.splash;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the maker's splash base (its ad can't be had): runs initCode, initSDK and
 * startAction; without an opening ad it goes to the main screen and finishes, with one it shows
 * only the 免广告 button, which calls onVipNoAdClick.
 */
public abstract class BaseSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCode();
        initSDK();
        startAction();
        if (isOpenAd()) {
            Button noAd = new Button(this);
            noAd.setText("免广告");
            noAd.setOnClickListener(v -> onVipNoAdClick());
            setContentView(noAd);
        } else {
            gotoMain();
            finish();
        }
    }

    protected abstract void startAction();

    protected abstract void gotoMain();

    protected abstract void initSDK();

    protected abstract void initCode();

    public abstract boolean isOpenAd();

    public abstract boolean isTest();

    protected abstract void onVipNoAdClick();
}
