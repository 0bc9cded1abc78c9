/*
 * Drives ZipListActivity against archives written under emulated storage. The tests cover the
 * folder scan, the sort menu, single and batch extraction, and failures from a truncated zip, an
 * entry that climbs out of its folder and a rar. They also cover the row popup menu, multi-select
 * mode and a custom output folder chosen in the tree picker. Each test starts from reset statics
 * and granted file access, then waits for the background scan by polling the main looper. Results
 * are read from toast text, from files under zip/unpack/<archive name without extension>, and from
 * ZipRecordManager's extract records.
 */
package com.jalbedor;

import static com.jalbedor.TestSupport.latestToast;
import static com.jalbedor.TestSupport.row;
import static com.jalbedor.TestSupport.rowTexts;
import static com.jalbedor.TestSupport.storage;
import static com.jalbedor.TestSupport.waitFor;
import static com.jalbedor.TestSupport.write;
import static com.jalbedor.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.bean.ZipRecord;
import com.jalbedor.ui.ZipListActivity;
import com.jalbedor.ui.ZipPreviewActivity;
import com.jalbedor.utils.ZipRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZipListTest {
    /**
     * Kept so tests can delete this archive or take its modified time.
     */
    private File mZipA;
    private File mRarB;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.setAllFilesAccess(true);
        // a.zip holds a folder entry, a nested file with "hello" and a top-level file of ten
        // bytes.
        mZipA = zip(storage("Download/a.zip"), "docs/", "", "docs/readme.txt", "hello", "top.txt", "0123456789");
        // b.rar is plain text with a .rar name, so it is listed by extension but cannot be read as
        // a zip.
        mRarB = write(storage("Documents/b.rar"), "rar bytes");
        // Makes b.rar 100 seconds older than a.zip, giving the time sort a fixed order.
        mRarB.setLastModified(mZipA.lastModified() - 100000);
        // c.zip under DCIM and d.zip under .hidden never show up in the lists below, which is how
        // the tests check that those folders are skipped.
        zip(storage("DCIM/c.zip"), "x.txt", "x");
        zip(storage(".hidden/d.zip"), "x.txt", "x");
    }

    /**
     * The wait stops when the list shows or the progress bar goes away; the second case covers an
     * empty result, where the list stays hidden.
     */
    private ZipListActivity open() throws InterruptedException {
        ZipListActivity activity = Robolectric.buildActivity(ZipListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_zip_files);
        waitFor(() -> list.getVisibility() == View.VISIBLE || activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return activity;
    }

    private static List<String> names(Activity activity) {
        return rowTexts(activity.findViewById(R.id.rv_zip_files), R.id.tv_file_name);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicking a row opens the extract dialog, which is then the latest dialog the shadow has
     * seen.
     */
    private static Dialog clickRowAndGetDialog(Activity activity, int position) {
        row(activity.findViewById(R.id.rv_zip_files), position).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void scanListsArchivesAndSkipsSkippedFolders() throws Exception {
        ZipListActivity activity = open();
        // The default order is by name, ascending.
        assertEquals(Arrays.asList("a.zip", "b.rar"), names(activity));
        assertEquals("名称排序 ↑", text(activity, R.id.tv_sort_type));
    }

    @Test
    public void noArchivesShowsEmptyText() throws Exception {
        // With both deleted, only the archives in skipped folders remain, so the scan finds
        // nothing.
        mZipA.delete();
        mRarB.delete();
        ZipListActivity activity = open();
        assertEquals("未找到压缩文件", text(activity, R.id.tv_empty_text));
    }

    @Test
    public void withoutAccessExplainsThenScansWithWhatThereIs() throws Exception {
        // Without access an explanation dialog comes up first. Its negative button still starts
        // the scan, which finds the same two archives.
        TestSupport.setAllFilesAccess(false);
        ZipListActivity activity = Robolectric.buildActivity(ZipListActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.rv_zip_files).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("a.zip", "b.rar"), names(activity));
    }

    @Test
    public void sortKeysAndReversal() throws Exception {
        // Sizes run b.rar (9 bytes) < big.tar (42 bytes) < a.zip, whose headers alone are larger,
        // and that gives the size order below.
        File big = write(storage("Download/big.tar"), "a much longer archive body than the others");
        // Making big.tar the oldest gives the time-ascending order big.tar, b.rar, a.zip.
        big.setLastModified(mRarB.lastModified() - 100000);
        ZipListActivity activity = open();

        activity.findViewById(R.id.ll_sort_option).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_sort_menu).getVisibility());
        activity.findViewById(R.id.tv_sort_by_size).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_sort_menu).getVisibility());
        assertEquals("大小排序 ↑", text(activity, R.id.tv_sort_type));
        assertEquals(Arrays.asList("b.rar", "big.tar", "a.zip"), names(activity));

        // Clicking the active key again reverses the order; switching to another key starts it
        // ascending again, as the time sort shows.
        activity.findViewById(R.id.tv_sort_by_size).performClick();
        assertEquals("大小排序 ↓", text(activity, R.id.tv_sort_type));
        assertEquals(Arrays.asList("a.zip", "big.tar", "b.rar"), names(activity));

        activity.findViewById(R.id.tv_sort_by_time).performClick();
        assertEquals("时间排序 ↑", text(activity, R.id.tv_sort_type));
        assertEquals(Arrays.asList("big.tar", "b.rar", "a.zip"), names(activity));

        activity.findViewById(R.id.tv_sort_by_type).performClick();
        assertEquals("类型排序 ↑", text(activity, R.id.tv_sort_type));
        // By extension, rar < tar < zip.
        assertEquals(Arrays.asList("b.rar", "big.tar", "a.zip"), names(activity));

        // The first click switches from type to name ascending and the second reverses it, so the
        // order is descending.
        activity.findViewById(R.id.tv_sort_by_name).performClick();
        activity.findViewById(R.id.tv_sort_by_name).performClick();
        assertEquals("名称排序 ↓", text(activity, R.id.tv_sort_type));
        assertEquals(Arrays.asList("big.tar", "b.rar", "a.zip"), names(activity));
    }

    @Test
    public void extractOneArchiveWritesEntriesAndRecord() throws Exception {
        ZipListActivity activity = open();
        Dialog dialog = clickRowAndGetDialog(activity, 0);
        dialog.findViewById(R.id.btn_extract_now).performClick();
        waitFor(() -> "解压成功".equals(latestToast()));

        // The nested file lands under a folder named after the archive without its extension.
        assertEquals("hello", new String(java.nio.file.Files.readAllBytes(storage("zip/unpack/a/docs/readme.txt").toPath())));
        assertTrue(storage("zip/unpack/a/top.txt").isFile());
        List<ZipRecord> records = ZipRecordManager.getInstance(activity).getExtractRecords();
        assertEquals(1, records.size());
        assertTrue(records.get(0).isSuccess());
        // The record stores the absolute output folder.
        assertEquals(storage("zip/unpack/a").getAbsolutePath(), records.get(0).getTargetPath());
    }

    @Test
    public void brokenArchiveAndEscapingEntryFail() throws Exception {
        StringBuilder body = new StringBuilder();
        // Builds a digit string long enough that its compressed entry runs well past the 100 bytes
        // the file is cut to below.
        for (int i = 0; i < 2000; i++) {
            body.append(i * 7919 % 997);
        }
        File broken = zip(storage("Download/broken.zip"), "big.txt", body.toString());
        try (RandomAccessFile file = new RandomAccessFile(broken, "rw")) {
            // Cutting the file to 100 bytes drops most of the entry data and the end of the
            // archive, so reading fails.
            file.setLength(100);
        }
        // "../outside.txt" would resolve from zip/unpack/evil to zip/unpack/outside.txt, which is
        // checked below.
        zip(storage("Download/evil.zip"), "../outside.txt", "escaped");
        ZipListActivity activity = open();
        // Both new archives sort by name after the existing two, at positions 2 and 3.
        assertEquals(Arrays.asList("a.zip", "b.rar", "broken.zip", "evil.zip"), names(activity));

        clickRowAndGetDialog(activity, 2).findViewById(R.id.btn_extract_now).performClick();
        waitFor(() -> "解压失败".equals(latestToast()));
        clickRowAndGetDialog(activity, 3).findViewById(R.id.btn_extract_now).performClick();
        // The latest toast may still be the first failure, so the record count is what shows the
        // second extraction has finished.
        waitFor(() -> ZipRecordManager.getInstance(activity).getExtractRecords().size() == 2);
        waitFor(() -> "解压失败".equals(latestToast()));

        // ZipInputStream 读不出 rar 的条目，这也是失败
        clickRowAndGetDialog(activity, 1).findViewById(R.id.btn_extract_now).performClick();
        // A third record shows the rar attempt finished.
        waitFor(() -> ZipRecordManager.getInstance(activity).getExtractRecords().size() == 3);

        assertFalse(storage("zip/unpack/outside.txt").exists());
        // All three records, truncated, escaping and rar, must be failures.
        for (ZipRecord record : ZipRecordManager.getInstance(activity).getExtractRecords()) {
            assertFalse(record.isSuccess());
        }
    }

    @Test
    public void rowMenuOffersPreviewExtractAndPath() throws Exception {
        ZipListActivity activity = open();
        // The more button of the first row, a.zip.
        View more = row(activity.findViewById(R.id.rv_zip_files), 0).findViewById(R.id.iv_more);

        more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("预览查看并解压", menu.getMenu().getItem(0).getTitle());
        // The menu's listener is called directly with the item; item 0 opens the preview screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZipPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview screen gets the archive through the "file_path" extra.
        assertEquals(mZipA.getAbsolutePath(), preview.getStringExtra("file_path"));

        more.performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        Dialog extract = ShadowDialog.getLatestDialog();
        // Item 1 opens the extract dialog, which shows the archive's path.
        assertEquals(mZipA.getAbsolutePath(), ((TextView) extract.findViewById(R.id.tv_file_path)).getText().toString());

        more.performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        AlertDialog path = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 shows the full path as the message of an AlertDialog.
        assertEquals(mZipA.getAbsolutePath(), ((TextView) path.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void batchExtractSelectedArchives() throws Exception {
        // Adds a third row, so the name order is a.zip, b.rar, c2.zip.
        zip(storage("Download/c2.zip"), "c.txt", "c");
        ZipListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_zip_files);

        // A long click enters multi-select mode with that row already selected.
        row(list, 0).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_multi_select_actions).getVisibility());
        assertEquals("已选择 1 个文件", text(activity, R.id.tv_selected_count));
        activity.findViewById(R.id.tv_select_all).performClick();
        // After select all, the button label switches to deselect all, with all three rows
        // selected.
        assertEquals("取消全选", text(activity, R.id.tv_select_all));
        // Clicking b.rar unselects it, leaving a.zip and c2.zip, which are the two extracted
        // below.
        row(list, 1).performClick();
        assertEquals("已选择 2 个文件", text(activity, R.id.tv_selected_count));

        activity.findViewById(R.id.btn_batch_extract).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("已选择 2 个压缩文件", ((TextView) dialog.findViewById(R.id.tv_selected_count)).getText().toString());
        dialog.findViewById(R.id.btn_extract_now).performClick();
        // The batch toast counts successes and failures over the selected archives.
        waitFor(() -> "批量解压完成：成功 2 个，失败 0 个".equals(latestToast()));

        assertTrue(storage("zip/unpack/a/top.txt").isFile());
        assertTrue(storage("zip/unpack/c2/c.txt").isFile());
        assertEquals(2, ZipRecordManager.getInstance(activity).getExtractRecords().size());
        // After a batch run the screen leaves multi-select mode.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_multi_select_actions).getVisibility());
    }

    @Test
    public void batchNeedsASelectionAndCancelOrBackLeaves() throws Exception {
        ZipListActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.rv_zip_files);
        row(list, 0).performLongClick();
        // Clicking the only selected row unselects it, so the batch button sees an empty selection
        // and shows a prompt instead of a dialog.
        row(list, 0).performClick();
        activity.findViewById(R.id.btn_batch_extract).performClick();
        assertEquals("请选择要解压的文件", latestToast());

        // Cancel leaves multi-select mode and brings back the normal action bar.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_normal_actions).getVisibility());

        row(list, 0).performLongClick();
        // In multi-select mode Back only leaves the mode and does not finish the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_multi_select_actions).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void customFolderFromTreePickerIsShownAndUsed() throws Exception {
        ZipListActivity activity = open();
        Dialog dialog = clickRowAndGetDialog(activity, 0);
        dialog.findViewById(R.id.tv_custom_path).performClick();
        // The picked tree maps to Download/x under the storage root.
        TestSupport.answerTreePicker(activity, "primary:Download/x");

        TextView path = dialog.findViewById(R.id.tv_extract_path);
        // The chosen folder is shown with a trailing slash, and the extraction then goes into a
        // subfolder named after the archive, here Download/x/a.
        assertEquals(storage("Download/x").getAbsolutePath() + "/", path.getText().toString());
        dialog.findViewById(R.id.btn_extract_now).performClick();
        waitFor(() -> "解压成功".equals(latestToast()));
        assertTrue(storage("Download/x/a/top.txt").isFile());
    }
}
