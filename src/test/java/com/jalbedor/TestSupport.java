/*
 * Static helpers shared by the Robolectric tests. They reset class statics that outlive a single
 * test, grant or deny all-files access through shadows, and write plain files and zip archives
 * under emulated external storage. They also poll the main looper while background work posts
 * back, read the latest toast, lay out a RecyclerView so its rows can be read, and answer the
 * document-tree picker with a chosen folder. resetStatics and setAllFilesAccess are meant to run
 * in a test's setup, before any screen is built.
 */
package com.jalbedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.utils.VideoHelpAdUtils;
import com.jalbedor.utils.ZipRecordManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** 测试共用的小工具：静态状态复位、文件访问权限、等待后台线程、读取 Toast 与列表。 */
public final class TestSupport {

    /**
     * Only static members, so it is never instantiated.
     */
    private TestSupport() {
    }

    /** 同一沙箱内的测试共用类的静态字段，每个测试前复位 */
    static void resetStatics() throws Exception {
        // Clearing the singleton through reflection makes the next getInstance call build a new
        // manager instead of returning the previous test's object and its records.
        Field instance = ZipRecordManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdManager.isAdFree = false;
        VideoHelpAdUtils.setRewardForTest(false);
    }

    static void setAllFilesAccess(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the app's package under its own uid, so the uid and package pair given to the
        // app-op below belong together.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // Environment.isExternalStorageManager() 读取第一个外部存储卷
        ShadowEnvironment.addExternalDir("volume");
        // MODE_ERRORED on denial makes the all-files check report no access, which is the case the
        // permission dialog handles.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                Process.myUid(), app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Resolves a path against the emulated storage root, for example storage("Download/a.zip").
     */
    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** 空闲主线程直到条件成立（后台线程通过 runOnUiThread 回到主线程），最多 10 秒 */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idling comes before each check, so a condition already met returns at once. Only the 500
        // sleeps of 20 ms count toward the 10 seconds; time spent idling is extra.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws an AssertionError, which ends the calling test.
        fail("条件在 10 秒内未成立");
    }

    /** 最近一条 Toast 的文字（utilcodex 的 ToastUtils 使用自己的视图） */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        // A toast shown with its own view yields no text from the shadow, so the text is read from
        // the android.R.id.message TextView inside that view.
        if (text == null && toast.getView() != null) {
            text = ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
        }
        return text;
    }

    /** 列表中每一行某个 TextView 的文字 */
    static List<String> rowTexts(RecyclerView list, int textId) {
        // Only rows that are laid out are children, so the list gets a size first; rows that fall
        // below the 4000-pixel height would be missing from the result.
        layout(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int position) {
        layout(list);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, and
        // this line then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layout(RecyclerView list) {
        // Exact 1080 by 4000 specs give the list a fixed, tall size, so every row the tests create
        // gets bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** 确认页面请求了文档树选择器，并以 <卷>:<相对路径> 的目录作为选择结果返回 */
    static Uri answerTreePicker(Activity activity, String documentId) {
        // The activity started a chooser that wraps the real picker intent in EXTRA_INTENT, and
        // that picker intent is what gets checked.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // documentId takes the form volume:relative path, for example "primary:Download/x", under
        // the external storage documents authority.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId);
        // Delivers RESULT_OK with the tree URI for the chooser's request, as if the user had
        // picked that folder.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(tree));
        return tree;
    }

    /** 写一个 zip：参数依次为条目名和内容，名字以 / 结尾的是文件夹 */
    static File zip(File file, String... namesAndContents) throws IOException {
        // Parent folders are created first, so callers can pass nested paths that do not exist
        // yet.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments are read in pairs: zip(f, "docs/", "", "docs/readme.txt", "hello") writes
            // a folder entry with an empty body, then a file entry. An odd count throws on the
            // missing content.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Writes the text as UTF-8 and replaces any existing content.
     */
    static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }
}
