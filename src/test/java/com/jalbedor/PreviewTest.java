/*
 * Robolectric tests for ZipPreviewActivity and ExtractContentActivity. ZipPreviewActivity lists
 * the file entries of an archive, loads image thumbnails in the background and extracts into
 * zip/unpack. ExtractContentActivity browses an extracted folder. Archives are built with
 * ZipOutputStream or TestSupport helpers and passed through the file_path or extract_path extra.
 * Because listing, thumbnail decoding and extraction finish asynchronously, waitFor polls until
 * their effects show on screen. The cases cover skipped directory entries, recycled rows, a
 * corrupted entry, empty, non-zip and missing inputs, folder navigation with back, and opening a
 * file through a resolved viewer.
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

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.ui.ExtractContentActivity;
import com.jalbedor.ui.ZipPreviewActivity;
import com.jalbedor.utils.ZipRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Works on real files under the TestSupport.storage root. Extraction output lands in zip/unpack/
 * under a folder named after the archive without .zip.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, because two tests count extract records through the
        // ZipRecordManager singleton.
        TestSupport.resetStatics();
    }

    /**
     * A null archive leaves the file_path extra null, which exercises the invalid-path branch.
     */
    private static ZipPreviewActivity preview(File zip) {
        return Robolectric.buildActivity(ZipPreviewActivity.class,
                new Intent().putExtra("file_path", zip == null ? null : zip.getAbsolutePath())).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A real encoded 4x4 PNG, so the thumbnail loader has an image it can actually decode.
     */
    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /**
     * Returns the resource id the row's thumbnail drawable was created from. A decoded thumbnail
     * does not match the placeholder icon ids.
     */
    private static int icon(RecyclerView.ViewHolder row) {
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.iv_file_thumbnail)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void previewListsFileEntriesWithThumbnailAndExtracts() throws Exception {
        File file = storage("Download/photos.zip");
        file.getParentFile().mkdirs();
        // Writes a directory entry docs/, a 5-byte text entry inside it, and a PNG at the root.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("docs/note.txt"));
            out.write("hello".getBytes());
            out.putNextEntry(new ZipEntry("pic.png"));
            out.write(png());
        }

        ZipPreviewActivity activity = preview(file);
        RecyclerView list = activity.findViewById(R.id.rv_content);
        // The list becomes visible only once the entries have been read, so the test polls.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("photos.zip", text(activity, R.id.tv_title));
        // Only file entries are listed and the docs/ entry is skipped. Each row shows its folder,
        // with / for the root.
        assertEquals(Arrays.asList("note.txt", "pic.png"), rowTexts(list, R.id.tv_file_name));
        assertEquals(Arrays.asList("保存路径：docs/", "保存路径：/"), rowTexts(list, R.id.tv_file_path));
        // note.txt holds "hello", which is 5 bytes, so its size text starts with 5.
        assertTrue(rowTexts(list, R.id.tv_file_size).get(0).startsWith("文件大小：5"));
        ImageView thumbnail = row(list, 1).findViewById(R.id.iv_file_thumbnail);
        // Waits until the decoded image replaces the placeholder icon on the pic.png row.
        waitFor(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.drawable.ic_image_file);

        activity.findViewById(R.id.btn_extract).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Extract now starts the extraction. Once the success toast appears, both files exist
        // under zip/unpack/photos and one extract record is saved.
        dialog.findViewById(R.id.btn_extract_now).performClick();
        waitFor(() -> "解压成功".equals(latestToast()));
        assertTrue(storage("zip/unpack/photos/docs/note.txt").isFile());
        assertTrue(storage("zip/unpack/photos/pic.png").isFile());
        assertEquals(1, ZipRecordManager.getInstance(activity).getExtractRecords().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledRowIgnoresThumbnailOfItsFormerEntry() throws Exception {
        File file = storage("Download/many.zip");
        file.getParentFile().mkdirs();
        // Forty empty text entries come before the picture, so pic.png is the last adapter
        // position, far from the rows already bound.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < 40; i++) {
                out.putNextEntry(new ZipEntry("note" + i + ".txt"));
            }
            out.putNextEntry(new ZipEntry("pic.png"));
            out.write(png());
        }
        ZipPreviewActivity activity = preview(file);
        RecyclerView list = activity.findViewById(R.id.rv_content);
        // Waits until the first two rows are bound.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        int picture = adapter.getItemCount() - 1;

        // 滚动时第一行先复用给图片，缩略图读完前又复用回文本
        adapter.bindViewHolder(first, picture);
        adapter.bindViewHolder(first, 0);
        // 缩略图读完进了缓存后，绑定到图片的行立即显示它
        waitFor(() -> {
            // Rebinding on every poll lets the loop end as soon as the thumbnail is cached, since
            // a bind then shows it at once.
            adapter.bindViewHolder(second, picture);
            return icon(second) != R.drawable.ic_image_file;
        });
        // Gives any late result from the first row's earlier image load time to post, then runs
        // it. The first row, now bound to a text entry, must keep the document icon.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_document_file, icon(first));
    }

    @Test
    public void corruptEntryDataFailsTheExtraction() throws Exception {
        File file = zip(storage("Download/corrupt.zip"), "a.txt", "text that is deflated");
        try (RandomAccessFile raw = new RandomAccessFile(file, "rw")) {
            // 本地文件头 30 字节加条目名之后是压缩数据，0xFF 是无效的块类型
            raw.seek(30 + "a.txt".length());
            raw.write(0xFF);
        }
        ZipPreviewActivity activity = preview(file);
        // Listing still succeeds; the damage only shows when extraction reads the entry data.
        waitFor(() -> activity.findViewById(R.id.rv_content).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_extract).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_extract_now).performClick();
        waitFor(() -> "解压失败".equals(latestToast()));
        // A failed run still adds an extract record, marked as not successful.
        assertFalse(ZipRecordManager.getInstance(activity).getExtractRecords().get(0).isSuccess());
    }

    @Test
    public void emptyUnreadableAndMissingArchives() throws Exception {
        // An archive whose only entry is a directory counts as having no files.
        ZipPreviewActivity empty = preview(zip(storage("empty.zip"), "only/", ""));
        waitFor(() -> "压缩包中没有文件".equals(text(empty, R.id.tv_empty_text)));

        // A plain text file named .zip cannot be opened as an archive.
        ZipPreviewActivity unreadable = preview(write(storage("fake.zip"), "not a zip"));
        waitFor(() -> "无法打开压缩文件".equals(text(unreadable, R.id.tv_empty_text)));

        // With no path, the activity shows a toast and finishes at once.
        ZipPreviewActivity missing = preview(null);
        assertEquals("文件路径无效", latestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void browseExtractedFolderAndOpenFiles() throws Exception {
        File root = storage("zip/unpack/a");
        // The root holds a folder with one file, an empty folder, and a.txt and C.txt, which
        // differ in letter case.
        write(new File(root, "b_dir/inner.txt"), "inner");
        write(new File(root, "C.txt"), "c");
        write(new File(root, "a.txt"), "a");
        new File(root, "empty").mkdirs();
        ExtractContentActivity activity = Robolectric.buildActivity(ExtractContentActivity.class,
                new Intent().putExtra("extract_path", root.getAbsolutePath())).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_content);
        // Folders come before files, and names sort ignoring case, so a.txt precedes C.txt even
        // though 'C' is lower than 'a' in character order.
        assertEquals(Arrays.asList("b_dir", "empty", "a.txt", "C.txt"), rowTexts(list, R.id.tv_file_name));

        // Opening a folder updates the path label and the list. Back returns to the parent instead
        // of closing the screen.
        row(list, 0).performClick();
        assertEquals("文件路径：" + new File(root, "b_dir").getAbsolutePath(), text(activity, R.id.tv_path));
        assertEquals(Arrays.asList("inner.txt"), rowTexts(list, R.id.tv_file_name));
        activity.onBackPressed();
        assertEquals("文件路径：" + root.getAbsolutePath(), text(activity, R.id.tv_path));

        // Row 2 is a.txt. When nothing resolves its view intent, a toast is shown.
        row(list, 2).performClick();
        assertEquals("没有找到可以打开此类型文件的应用", latestToast());
        // 装上一个能查看文本的应用
        Intent expected = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://com.jalbedor.provider/external/zip/unpack/a/a.txt"), "text/plain");
        // Registering this ResolveInfo for the expected intent lets the package manager find a
        // viewer, so the next click starts it.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.viewer";
        viewer.activityInfo.name = "com.example.viewer.ViewActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(expected, viewer);
        row(list, 2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // filterEquals compares action, data, type, class, package and categories, but not extras
        // or flags.
        assertTrue(expected.filterEquals(view));

        // Row 1 is the empty folder, which shows the empty-folder message. Two backs return to the
        // root and then finish the activity.
        row(list, 1).performClick();
        assertEquals("此文件夹为空", text(activity, R.id.tv_empty_message));
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Without extract_path, the activity shows a toast and finishes.
        ExtractContentActivity missing = Robolectric.buildActivity(ExtractContentActivity.class).setup().get();
        assertEquals("路径无效", latestToast());
        assertTrue(missing.isFinishing());
    }
}
