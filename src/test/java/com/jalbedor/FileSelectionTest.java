/*
 * Drives the file selection screen end to end under Robolectric. setUp writes three files into
 * test storage and registers them with a content provider under the MediaStore authority. Each
 * test opens the screen from a home button and selects rows, and compressAndWait presses done and
 * waits for the result dialog. Results are checked on disk by listing the written archive's
 * entries, and through ZipRecordManager. Two document providers back the save-folder picker test.
 * ROWS is static, so setUp clears it before each test.
 */
package com.jalbedor;

import static com.jalbedor.TestSupport.latestToast;
import static com.jalbedor.TestSupport.row;
import static com.jalbedor.TestSupport.rowTexts;
import static com.jalbedor.TestSupport.storage;
import static com.jalbedor.TestSupport.waitFor;
import static com.jalbedor.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.bean.ZipRecord;
import com.jalbedor.ui.FileSelectionActivity;
import com.jalbedor.ui.MainActivity;
import com.jalbedor.utils.ZipRecordManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** 选择文件并压缩 */
@RunWith(RobolectricTestRunner.class)
public class FileSelectionTest {

    /** 代替设备媒体库的 media 提供者：按 URI 的媒体类别和 mime_type 参数返回登记的文件 */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each row is category, MIME type and absolute path. This is shared static state that
         * outlives a test unless it is cleared.
         */
        static final List<String[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String kind = uri.getPathSegments().get(1);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                // A "file" URI matches every category, so there only the selection args narrow the
                // rows by MIME type; null args keep all rows of the category.
                if ((kind.equals(row[0]) || kind.equals("file")) && (args == null || Arrays.asList(args).contains(row[1]))) {
                    // Values are added by position (an id from the running row count, then path,
                    // name and length), so the caller's projection must list exactly four columns
                    // in that order.
                    cursor.addRow(new Object[] {cursor.getCount(), row[2], new File(row[2]).getName(), new File(row[2]).length()});
                }
            }
            return cursor;
        }

        /**
         * Only query is used; the other operations answer null or zero.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** 代替设备外部存储文档提供者：文档 id 为 primary:<相对路径> */
    public static class StorageDocumentsProvider extends DocumentsProvider {
        /**
         * This is the authority of the platform's external storage documents provider, so tree
         * URIs the app receives resolve to this class once it is registered.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents";

        private static File file(String documentId) {
            // Strips the fixed "primary:" prefix: "primary:Download/out" maps to
            // storage("Download/out").
            return storage(documentId.substring("primary:".length()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS});
            File file = file(documentId);
            // Every non-directory is reported as a zip, and the flags allow creating children,
            // writing and deleting.
            cursor.addRow(new Object[] {documentId, file.getName(), file.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip",
                    Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE});
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            return new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            try {
                // Creates the parent folder if it is missing, then an empty file. The returned id
                // appends the name, for example "primary:Download/out/picked.zip", which file()
                // maps back to the same path.
                file(parentDocumentId).mkdirs();
                new File(file(parentDocumentId), displayName).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return parentDocumentId + "/" + displayName;
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            // A plain prefix test on the parent id plus a slash, so
            // "primary:Download/out/picked.zip" is a child of "primary:Download/out".
            return documentId.startsWith(parentDocumentId + "/");
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns a string mode such as "w" or "rw" into open flags for the real file.
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** 把每个文档都答成可建文件的目录：DocumentFile 判断可写时只查询类型和标志 */
    public static class WritableTreeProvider extends MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Answers any query with one single-column row: the directory MIME type when the first
            // projected column is the MIME type, otherwise the create flag.
            cursor.addRow(new Object[] {Document.COLUMN_MIME_TYPE.equals(projection[0]) ? Document.MIME_TYPE_DIR : Document.FLAG_DIR_SUPPORTS_CREATE});
            return cursor;
        }
    }

    private File mImage1;
    private File mImage2;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        TestSupport.setAllFilesAccess(true);
        mImage1 = write(storage("Pictures/one.jpg"), "jpeg one");
        mImage2 = write(storage("Pictures/two.png"), "png two");
        File pdf = write(storage("Documents/manual.pdf"), "%PDF");
        MediaProvider.ROWS.clear();
        MediaProvider.ROWS.add(new String[] {"images", "image/jpeg", mImage1.getAbsolutePath()});
        MediaProvider.ROWS.add(new String[] {"images", "image/png", mImage2.getAbsolutePath()});
        MediaProvider.ROWS.add(new String[] {"file", "application/pdf", pdf.getAbsolutePath()});
        // Registers the provider under MediaStore.AUTHORITY, so media queries are answered from
        // ROWS.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** 从首页按钮进入选择页 */
    private static FileSelectionActivity openFromHome(int buttonId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        // The button must start FileSelectionActivity, and its intent, with everything the button
        // put in it, is reused to build the screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FileSelectionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FileSelectionActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog compressAndWait(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_done).performClick();
        // 进度框之后出现“压缩完成”对话框，失败时只有 Toast
        waitFor(() -> !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals("压缩文件") || latestToast() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // A failure ends the wait through the toast, and this title check then fails the test.
        assertEquals("压缩完成", shadowOf(done).getTitle().toString());
        return done;
    }

    private static List<String> entries(File zip) throws Exception {
        // Names are sorted so the assertions do not depend on the order the entries were written.
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void compressTwoPickedImagesIntoPackFolder() throws Exception {
        FileSelectionActivity activity = openFromHome(R.id.ll_compress);
        RecyclerView list = activity.findViewById(R.id.rv_files);
        // Only the two images are listed; the PDF row's category is "file", which only a "file"
        // query matches.
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        row(list, 1).performClick();
        assertEquals("已选择 2 个文件", text(activity, R.id.tv_selected_count));

        AlertDialog done = compressAndWait(activity);
        File[] packed = storage("zip/pack").listFiles();
        assertEquals(1, packed.length);
        // With no name entered, the archive is named "compressed_" plus digits and lands in
        // zip/pack under test storage.
        assertTrue(packed[0].getName().matches("compressed_\\d+\\.zip"));
        assertEquals("文件已成功压缩到：" + packed[0].getAbsolutePath(), shadowOf(done).getMessage().toString());
        assertEquals(Arrays.asList("one.jpg", "two.png"), entries(packed[0]));
        ZipRecord record = ZipRecordManager.getInstance(activity).getCompressRecords().get(0);
        // The first compress record must point at the same archive file.
        assertEquals(packed[0].getAbsolutePath(), record.getFilePath());
    }

    @Test
    public void namedZipAndEmptySelection() throws Exception {
        File sameName = write(storage("DCIM/one.jpg"), "another jpeg one");
        // A second one.jpg in another folder makes three images with a duplicate entry name.
        MediaProvider.ROWS.add(new String[] {"images", "image/jpeg", sameName.getAbsolutePath()});
        FileSelectionActivity activity = openFromHome(R.id.ll_image_files);
        // Pressing done with nothing selected must only show a toast.
        activity.findViewById(R.id.btn_done).performClick();
        assertEquals("请选择要压缩的文件", latestToast());

        activity.findViewById(R.id.tv_select_all).performClick();
        assertEquals("取消全选", text(activity, R.id.tv_select_all));
        assertEquals("已选择 3 个文件", text(activity, R.id.tv_selected_count));
        ((EditText) activity.findViewById(R.id.et_compress_filename)).setText("photos");
        // The typed name becomes photos.zip. After sorting, "one (1).jpg" comes before "one.jpg"
        // because a space sorts before a dot.
        compressAndWait(activity);
        // 两个文件夹里的同名文件都要保留
        assertEquals(Arrays.asList("one (1).jpg", "one.jpg", "two.png"), entries(storage("zip/pack/photos.zip")));
    }

    @Test
    public void localTabBrowsesFoldersAndZipsASelectedFolder() throws Exception {
        FileSelectionActivity activity = openFromHome(R.id.ll_compress);
        // Switching to the local tab lists folders and shows the path bar.
        activity.findViewById(R.id.tv_type_local).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_file_path).getVisibility());
        RecyclerView list = activity.findViewById(R.id.rv_files);
        List<String> folders = rowTexts(list, R.id.tv_file_name);
        // The folder's index is looked up by name because the order of the listing is not fixed
        // here.
        int pictures = folders.indexOf("Pictures");

        row(list, pictures).performClick();
        assertEquals(storage("Pictures").getPath(), text(activity, R.id.tv_current_path));
        assertEquals(Arrays.asList("one.jpg", "two.png"), rowTexts(list, R.id.tv_file_name));
        // Tapping the path bar goes back up, and the listing must equal the folder list seen
        // before.
        activity.findViewById(R.id.rl_file_path).performClick();
        assertEquals(folders, rowTexts(list, R.id.tv_file_name));

        // Ticking a folder's checkbox selects the folder itself, counted as one file; the archive
        // then stores the directory entry plus its files.
        row(list, pictures).findViewById(R.id.cb_select).performClick();
        assertEquals("已选择 1 个文件", text(activity, R.id.tv_selected_count));
        ((EditText) activity.findViewById(R.id.et_compress_filename)).setText("folder");
        compressAndWait(activity);
        assertEquals(Arrays.asList("Pictures/", "Pictures/one.jpg", "Pictures/two.png"), entries(storage("zip/pack/folder.zip")));
    }

    @Test
    public void singleTypeModesShowOneTab() {
        FileSelectionActivity images = openFromHome(R.id.ll_image_compress);
        assertEquals(View.VISIBLE, images.findViewById(R.id.tv_type_image).getVisibility());
        assertEquals(View.GONE, images.findViewById(R.id.tv_type_local).getVisibility());

        FileSelectionActivity pdfs = openFromHome(R.id.ll_pdf_compress);
        assertEquals(View.VISIBLE, pdfs.findViewById(R.id.tv_type_document).getVisibility());
        assertEquals(View.GONE, pdfs.findViewById(R.id.tv_type_image).getVisibility());
        assertEquals(Arrays.asList("manual.pdf"), rowTexts(pdfs.findViewById(R.id.rv_files), R.id.tv_file_name));
    }

    @Test
    public void pickedSaveFolderIsShownAndUsed() throws Exception {
        FileSelectionActivity activity = openFromHome(R.id.ll_compress);
        activity.findViewById(R.id.btn_select_path).performClick();
        // The picked tree is first shown as its URI text.
        Uri tree = TestSupport.answerTreePicker(activity, "primary:Download/out");
        assertEquals(tree.toString(), text(activity, R.id.tv_compress_path));

        ProviderInfo info = new ProviderInfo();
        info.authority = StorageDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // The provider is guarded by MANAGE_DOCUMENTS and the app is then granted it, so
        // DocumentsContract calls reach createDocument and openDocument.
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageDocumentsProvider.class).create(info);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.MANAGE_DOCUMENTS);
        // Row 0 is one.jpg, the first registered image.
        row(activity.findViewById(R.id.rv_files), 0).performClick();
        ((EditText) activity.findViewById(R.id.et_compress_filename)).setText("picked");
        // When saving through a picked tree the message carries no path, unlike the zip/pack case.
        assertEquals("文件已成功压缩", shadowOf(compressAndWait(activity)).getMessage().toString());
        assertEquals(Arrays.asList("one.jpg"), entries(storage("Download/out/picked.zip")));

        // 可写的可移动存储卷上的目录保留它所在的卷
        Robolectric.setupContentProvider(WritableTreeProvider.class, StorageDocumentsProvider.AUTHORITY);
        // WritableTreeProvider now answers for the authority, so the new pick counts as a writable
        // directory; the part before the colon becomes the folder under /storage, giving
        // /storage/ABCD-1234/Music.
        activity.findViewById(R.id.btn_select_path).performClick();
        TestSupport.answerTreePicker(activity, "ABCD-1234:Music");
        assertEquals("/storage/ABCD-1234/Music", text(activity, R.id.tv_compress_path));
    }
}
