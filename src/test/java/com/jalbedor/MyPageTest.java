/*
 * Robolectric tests for the My tab of MainActivity. Its rows launch the filing web page, the two
 * agreement pages, ad settings and the feedback form, and the ad-free row offers a rewarded video.
 * Each test opens the tab through openMy, clicks a row and checks the intent Robolectric recorded,
 * or builds the target activity from that intent and inspects it. The rewarded-video test relies
 * on VideoHelpAdUtils.setRewardForTest and on AdManager's static flag and daily count.
 */
package com.jalbedor;

import static com.jalbedor.TestSupport.latestToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbedor.baselibrary.activity.CommonWebViewActivity;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.ui.AdSettingActivity;
import com.jalbedor.lib.utils.VideoHelpAdUtils;
import com.jalbedor.snmi_sugg.SuggestionActivity;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.ui.MyFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** “我的”页面 */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, because the tests change static state such as AdManager.isAdFree
        // and the reward setting.
        TestSupport.resetStatics();
    }

    /**
     * Selects the My tab and idles the looper, so MyFragment's views are attached before they are
     * looked up by id.
     */
    private static MainActivity openMy() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rb_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the next intent Robolectric recorded, or null if the click started nothing. Each
     * call consumes one recorded intent.
     */
    private static Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Opens the ad-free dialog and checks its title and that the message reports count videos
     * watched today. The dialog is returned so callers can press its buttons.
     */
    private static AlertDialog watchDialog(MainActivity activity, String count) {
        activity.findViewById(R.id.home_item_ad_free).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("观看视频提示", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("今日已观看 " + count + " 次视频"));
        return dialog;
    }

    @Test
    public void rowsOpenTheirPages() {
        MainActivity activity = openMy();
        assertEquals("备案号：沪ICP备2021035225号-16A", ((TextView) activity.findViewById(R.id.tv_ipc)).getText().toString());

        Intent icp = click(activity, R.id.rl_ipc);
        assertEquals(CommonWebViewActivity.class.getName(), icp.getComponent().getClassName());
        // The web activity is built from the captured intent. Its WebView is found by position, as
        // child 1 of the root LinearLayout, so this check depends on that layout order.
        CommonWebViewActivity web = Robolectric.buildActivity(CommonWebViewActivity.class, icp).setup().get();
        WebView webView = (WebView) ((LinearLayout) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("https://beian.miit.gov.cn/", shadowOf(webView).getLastLoadedUrl());

        // Both agreement rows start a page; they differ only in the title extra.
        assertEquals("隐私协议", click(activity, R.id.home_item_s).getStringExtra("title"));
        assertEquals("用户协议", click(activity, R.id.home_item_user_server).getStringExtra("title"));
        assertEquals(AdSettingActivity.class.getName(), click(activity, R.id.rl_ad_set).getComponent().getClassName());
    }

    @Test
    public void feedbackIsKeptAndClosesTheForm() {
        MainActivity activity = openMy();
        Intent intent = click(activity, R.id.home_item_feedback);
        assertEquals(SuggestionActivity.class.getName(), intent.getComponent().getClassName());
        // The feedback intent names MyFragment in clzName and carries a kfNumber extra.
        assertEquals(MyFragment.class.getName(), intent.getStringExtra("clzName"));
        assertTrue(intent.hasExtra("kfNumber"));

        SuggestionActivity form = Robolectric.buildActivity(SuggestionActivity.class, intent).setup().get();
        // The form's views are found by position: child 1 of the root is the input and child 2 is
        // the submit button.
        LinearLayout root = (LinearLayout) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        Button submit = (Button) root.getChildAt(2);
        // Submitting empty text shows a prompt toast and keeps the form open.
        submit.performClick();
        assertEquals("请输入反馈内容", latestToast());
        assertFalse(form.isFinishing());

        ((EditText) root.getChildAt(1)).setText("希望支持更多格式");
        submit.performClick();
        // Non-empty text is saved as a value in the suggestions preferences, and the form
        // finishes.
        assertTrue(form.getSharedPreferences("suggestions", 0).getAll().containsValue("希望支持更多格式"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void rewardedVideoFailsWithoutAdNetworkAndRewardHidesBanner() {
        MainActivity activity = openMy();
        // The banner container starts visible when the user is not ad-free.
        FrameLayout banner = activity.findViewById(R.id.fl_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // With no reward set, confirming and idling gives the ad-load failure toast. The count
        // stays at 0, as the next dialog shows.
        watchDialog(activity, "0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("获取广告失败，请重试", latestToast());

        // With the reward on, confirming raises today's count to 1, sets ad-free and empties the
        // banner. The dialog afterwards reports 1.
        VideoHelpAdUtils.setRewardForTest(true);
        watchDialog(activity, "0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AdManager.getTodayAdCount());
        assertTrue(AdManager.isAdFree());
        assertEquals(0, banner.getChildCount());
        watchDialog(activity, "1");
    }

    @Test
    public void adFreeHidesTheAdFreeRow() {
        // Set before the activity is built, so the tab lays out in ad-free state with the row and
        // the banner hidden.
        AdManager.isAdFree = true;
        MainActivity activity = openMy();
        assertEquals(View.GONE, activity.findViewById(R.id.home_item_ad_free).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_ad).getVisibility());
    }
}
