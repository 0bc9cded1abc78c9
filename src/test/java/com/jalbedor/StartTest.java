/*
 * Runs the splash screen under Robolectric and checks what it leaves behind: ad and analytics SDK
 * set-up, the unchanged ad-free flag, its own finishing, consumed Back and Home keys, and a
 * hand-off to MainActivity with a MainFragment in its content container.
 */
package com.jalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.ui.MainFragment;
import com.jalbedor.ui.SplashActivity;
import com.jalbedor.utils.Contants;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashInitialisesSdkAndOpensHome() {
        // Tests in one sandbox share class statics, so the flag is cleared first, and the check
        // below then shows the splash left it off.
        AdManager.isAdFree = false;
        // setup() drives create, start and resume, so all start-up work in those callbacks has run
        // before the checks.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        // 审核时间已过：广告 SDK 替身已初始化，isAdFree 保持原值
        assertFalse(ShadowLog.getLogsForTag("TTAdManagerHolder").isEmpty());
        assertFalse(AdManager.isAdFree);
        assertEquals(Contants.UMENG_CHANNEL_KEY, UMConfigure.sAppkey);
        assertTrue(splash.get().isFinishing());
        assertTrue(splash.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(splash.get().onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));

        // Pops the intent recorded when the splash started the next screen; MainActivity is then
        // built from that same intent.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling runs the queued fragment transactions, so findFragmentById sees the committed
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        assertTrue(shown instanceof MainFragment);
    }
}
