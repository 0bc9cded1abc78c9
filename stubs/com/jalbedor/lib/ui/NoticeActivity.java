package com.jalbedor.lib.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the stand-in screens for services that can't be had here (ad settings, sign-in, VIP
 * purchase): each shows one line that says so.
 */
public class NoticeActivity extends AppCompatActivity {
    private final String mNotice;

    protected NoticeActivity(String notice) {
        mNotice = notice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView notice = new TextView(this);
        notice.setPadding(32, 32, 32, 32);
        notice.setText(mNotice);
        setContentView(notice);
    }
}
