package com.jalbedor.baselibrary.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the maker's base screen library (not served): sets getLayout() as content, then
 * runs initView, initData and initListener; isVisibleToUser is true from onResume to onPause.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public boolean isVisibleToUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisibleToUser = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisibleToUser = false;
    }

    protected abstract int getLayout();

    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();

    public String getName() {
        return getClass().getSimpleName();
    }

    public boolean isOpenAd() {
        return true;
    }
}
