/*
 * Robolectric tests for the home screen of MainActivity. They cover switching the bottom tabs
 * between MainFragment and MyFragment, the interstitial ad checks tied to those switches, and the
 * extract and compress history lists backed by ZipRecordManager. Each test seeds records through
 * the manager first, then opens the activity with openHome. It then drives clicks and popup menu
 * choices and checks fragments, started intents, toasts and the stored records. After each action
 * the tests idle the main looper so that posted and delayed work runs before the assertions.
 */
package com.jalbedor;

import static com.jalbedor.TestSupport.latestToast;
import static com.jalbedor.TestSupport.row;
import static com.jalbedor.TestSupport.rowTexts;
import static com.jalbedor.TestSupport.storage;
import static com.jalbedor.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.bean.ZipRecord;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.ui.ExtractContentActivity;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.ui.MainFragment;
import com.jalbedor.ui.MyFragment;
import com.jalbedor.ui.ZipListActivity;
import com.jalbedor.utils.ZipRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** 首页：底部标签与解压、压缩记录 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Fetched after TestSupport.resetStatics() in setUp. Tests seed records through it before the
     * activity opens, then read it back to check deletions and clearing.
     */
    private ZipRecordManager mRecords;
    /**
     * Archive at Download/old.zip holding one entry, a.txt. One test renames and recreates it,
     * then deletes it to reach the missing-file branch.
     */
    private File mZip;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance, because tests change static state such as AdManager.isAdFree
        // and the record manager is looked up as a singleton.
        TestSupport.resetStatics();
        mRecords = ZipRecordManager.getInstance(RuntimeEnvironment.getApplication());
        mZip = zip(storage("Download/old.zip"), "a.txt", "a");
    }

    /**
     * setup() takes MainActivity through create, start and resume. Idling then runs the queued
     * main-looper tasks, so fragments and the history list exist before callers look up views.
     */
    private static MainActivity openHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each log line under this tag counts as one interstitial request. Tests compare the count
     * before and after an action, never an absolute value.
     */
    private static int interstitialRequests() {
        return ShadowLog.getLogsForTag("NewInteractionExpress").size();
    }

    /**
     * Calls the click listener of the most recently shown PopupMenu directly. The meaning of an
     * index depends on which menu was opened last.
     */
    private static void chooseMenuItem(int index) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
    }

    @Test
    public void bottomTabsSwitchFragmentsAndAskForInterstitial() {
        MainActivity activity = openHome();
        // Lets 600 ms of delayed work run first, so a request scheduled on opening is already
        // counted in before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int before = interstitialRequests();

        // Switching to the My tab must swap the content fragment and add exactly one request once
        // the delay has passed.
        activity.findViewById(R.id.rb_my).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof MyFragment);
        assertEquals(before + 1, interstitialRequests());

        // With the ad-free flag set, going back to Home still swaps the fragment but adds no
        // request, so the count stays at before + 1.
        AdManager.isAdFree = true;
        activity.findViewById(R.id.rb_home).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_content) instanceof MainFragment);
        assertEquals(before + 1, interstitialRequests());

        // isOpenAd starts true and turns false once is_vip is true in login_info. commit() writes
        // synchronously, so the next call already sees the change.
        assertTrue(activity.isOpenAd());
        activity.getSharedPreferences("login_info", 0).edit().putBoolean("is_vip", true).commit();
        assertFalse(activity.isOpenAd());
    }

    @Test
    public void tabFragmentsSurviveTheirViewsBeingRebuilt() {
        MainActivity activity = openHome();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Selects each tab first, so fl_content holds that tab's fragment before it is detached
        // and attached.
        for (int tab : new int[] {R.id.rb_home, R.id.rb_my}) {
            activity.findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = fragments.findFragmentById(R.id.fl_content);
            // 视图销毁后重建，片段本身不销毁
            fragments.beginTransaction().detach(fragment).commitNow();
            fragments.beginTransaction().attach(fragment).commitNow();
            // commitNow applies each step immediately, so by this point the fragment's view has
            // been destroyed and rebuilt. The new view must be attached to the window.
            assertTrue(fragment.getView().isAttachedToWindow());
        }
    }

    @Test
    public void historyTabsListNewestFirstAndOpenTheirScreens() throws Exception {
        // A real directory, so the successful record points at a folder the extract screen can
        // open.
        File unpacked = storage("zip/unpack/old");
        unpacked.mkdirs();
        mRecords.addExtractRecord(mZip, unpacked.getAbsolutePath(), true);
        File second = storage("Download/new.zip");
        // Renaming and recreating the archive gives two distinct files. The failed record for
        // new.zip is added later, so it is the newest.
        mZip.renameTo(second);
        mZip = zip(storage("Download/old.zip"), "a.txt", "a");
        mRecords.addExtractRecord(second, unpacked.getAbsolutePath(), false);
        // This compress record appears only after switching to the compress tab.
        mRecords.addCompressRecord("old.zip", mZip.getParent(), mZip.length(), true);

        MainActivity activity = openHome();
        RecyclerView list = activity.findViewById(R.id.rv_history_records);
        // The extract tab shows by default with the newest record first.
        assertEquals(Arrays.asList("new.zip", "old.zip"), rowTexts(list, R.id.tv_file_name));
        // The status view shows on the failed new.zip row and is hidden on the successful old.zip
        // row.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tv_status).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_status).getVisibility());
        assertEquals("刚刚", rowTexts(list, R.id.tv_time).get(0));

        // Row 1 is the successful old.zip record, so it opens ExtractContentActivity with the
        // unpack folder as extract_path.
        row(list, 1).performClick();
        Intent extract = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExtractContentActivity.class.getName(), extract.getComponent().getClassName());
        assertEquals(unpacked.getAbsolutePath(), extract.getStringExtra("extract_path"));

        // The compress tab reuses the same RecyclerView, now filled with compress records.
        activity.findViewById(R.id.tv_compress_history).performClick();
        assertEquals(Arrays.asList("old.zip"), rowTexts(list, R.id.tv_file_name));
        row(list, 0).performClick();
        Intent compress = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZipListActivity.class.getName(), compress.getComponent().getClassName());

        // Once the archive is gone, clicking the same row gives the file-missing toast.
        mZip.delete();
        row(list, 0).performClick();
        assertEquals("文件不存在", latestToast());
    }

    @Test
    public void recordMenusDeleteShowDetailsClearAndRefresh() {
        // Two extract records for the same archive, /x then /y, plus one compress record that
        // clearing the extract list must leave alone.
        mRecords.addExtractRecord(mZip, "/x", true);
        mRecords.addExtractRecord(mZip, "/y", true);
        mRecords.addCompressRecord("c.zip", "/z", 10, true);
        MainActivity activity = openHome();
        RecyclerView list = activity.findViewById(R.id.rv_history_records);

        // Row 0 is the newer /y record. Item 1 of its row menu opens the details dialog.
        row(list, 0).findViewById(R.id.iv_more).performClick();
        chooseMenuItem(1);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("解压记录详情", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().contains("解压到：/y"));

        // Item 0 of the row menu deletes that record, so only /x remains.
        row(list, 0).findViewById(R.id.iv_more).performClick();
        chooseMenuItem(0);
        assertEquals("已删除记录", latestToast());
        assertEquals(1, mRecords.getExtractRecords().size());
        assertEquals("/x", mRecords.getExtractRecords().get(0).getTargetPath());

        // The activity's own more button opens a menu: item 1 refreshes and item 0 asks to clear
        // every extract record.
        activity.findViewById(R.id.iv_more).performClick();
        chooseMenuItem(1);
        assertEquals("已刷新", latestToast());

        activity.findViewById(R.id.iv_more).performClick();
        chooseMenuItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要清空所有解压记录吗？", shadowOf(confirm).getMessage().toString());
        // Confirming clears only extract records. After idling, the empty-history view shows,
        // while the single compress record stays.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mRecords.getExtractRecords().isEmpty());
        assertEquals(1, mRecords.getCompressRecords().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_empty_history).getVisibility());
    }

    @Test
    public void recordsSurviveReloadAndKeepThirtyNewest() throws Exception {
        // Adds 31 records, p0 to p30. Only the 30 newest are kept, so p0 is dropped.
        for (int i = 0; i < 31; i++) {
            mRecords.addCompressRecord("p" + i + ".zip", "/pack", i, true);
        }
        // Statics are reset before the instance is requested again, so the list below is read
        // after that reset.
        TestSupport.resetStatics();
        List<ZipRecord> reloaded = ZipRecordManager.getInstance(RuntimeEnvironment.getApplication()).getCompressRecords();
        assertEquals(30, reloaded.size());
        // Newest first, so index 0 is p30 and index 29 is p1.
        assertEquals("p30.zip", reloaded.get(0).getFileName());
        assertEquals("p1.zip", reloaded.get(29).getFileName());
        // The path is the folder joined with the name, in absolute form.
        assertEquals(new File("/pack/p30.zip").getAbsolutePath(), reloaded.get(0).getFilePath());
        // Records added in quick succession still get distinct ids.
        assertTrue(reloaded.get(0).getId() != reloaded.get(1).getId());
    }
}
