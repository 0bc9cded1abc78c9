/*
 * Finds archive files on device storage, lists them, and unpacks them one at a time or in batches.
 * On creation the activity checks storage access and, when access is missing, shows a dialog whose
 * buttons lead to loadZipFiles whatever the user grants. loadZipFiles walks storage folders on a
 * worker thread and hands a deduplicated list to the adapter on the UI thread. A tap or the item
 * menu opens an extraction dialog; its destination view is kept in a field while the system
 * directory picker runs, and onActivityResult writes the resolved path back into it. Extraction
 * calls unzip on a background thread, writes each archive into a folder named after it, records
 * results through ZipRecordManager and reports back on the UI thread. Adapter callbacks switch
 * multi-select mode, which swaps the toolbars and drives the batch path.
 */
package com.jalbedor.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.adapter.ZipFileAdapter;
import com.jalbedor.utils.ZipRecordManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The activity is its own OnClickListener, so every toolbar and sort-menu view registered in
 * initListeners reaches onClick and is told apart there by view id.
 */
public class ZipListActivity extends AppCompatActivity implements View.OnClickListener {
    // 支持的压缩文件扩展名
    private static final String[] SUPPORTED_EXTENSIONS = {".zip", ".rar", ".7z", ".tar"};
    
    /**
     * These views are bound once in initViews. The scan and extraction worker threads reach them
     * only through runOnUiThread.
     */
    private ImageView mIvBack;
    private LinearLayout mLlSortOption;
    private TextView mTvSortType;
    private LinearLayout mLlSortMenu;
    private TextView mTvSortByName;
    private TextView mTvSortByTime;
    private TextView mTvSortBySize;
    private TextView mTvSortByType;
    private RecyclerView mRvZipFiles;
    private LinearLayout mLlEmptyView;
    private ProgressBar mProgressBar;
    private ImageView mIvEmptyIcon;
    private TextView mTvEmptyText;
    
    // 多选相关组件
    private LinearLayout mLlNormalActions;
    /**
     * Only one of the two toolbars is visible at a time: updateUIForMultiSelectMode shows one and
     * hides the other, and toggleSortMenu anchors the sort menu below whichever one is showing.
     */
    private LinearLayout mLlMultiSelectActions;
    private TextView mTvSelectedCount;
    private TextView mTvSelectAll;
    private Button mBtnBatchExtract;
    private Button mBtnCancel;

    /**
     * The adapter holds the file list, the sort state (a type from 0 to 3 plus a direction) and
     * the selection state. The activity reads these back from the adapter and keeps no copies of
     * its own.
     */
    private ZipFileAdapter mAdapter;
    /**
     * Mirrors whether the sort menu is showing. toggleSortMenu flips it, hideSortMenu clears it,
     * and onBackPressed reads it to decide whether Back only closes the menu.
     */
    private boolean mIsSortMenuVisible = false;
    /**
     * The request codes tell the callbacks apart. Code 100 returns through
     * onRequestPermissionsResult. Codes 101 (the settings screen) and 102 (the directory picker)
     * return through onActivityResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 100;
    private static final int REQUEST_MANAGE_STORAGE_PERMISSION = 101;
    private static final int REQUEST_SELECT_DIRECTORY = 102; // 请求选择目录的请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters. The layout must be set before initViews looks up views, the views
        // must exist before initListeners attaches to them, and the permission check runs last
        // because it may start a scan that writes to those views.
        setContentView(R.layout.activity_zip_list);

        // 初始化视图
        initViews();

        // 初始化事件监听器
        initListeners();

        // 检查存储权限并扫描ZIP文件
        checkStoragePermission();
    }

    private void initViews() {
        mIvBack = findViewById(R.id.iv_back);
        mLlSortOption = findViewById(R.id.ll_sort_option);
        mTvSortType = findViewById(R.id.tv_sort_type);
        mLlSortMenu = findViewById(R.id.ll_sort_menu);
        mTvSortByName = findViewById(R.id.tv_sort_by_name);
        mTvSortByTime = findViewById(R.id.tv_sort_by_time);
        mTvSortBySize = findViewById(R.id.tv_sort_by_size);
        mTvSortByType = findViewById(R.id.tv_sort_by_type);
        mRvZipFiles = findViewById(R.id.rv_zip_files);
        mLlEmptyView = findViewById(R.id.ll_empty_view);
        mProgressBar = findViewById(R.id.progress_bar);
        mIvEmptyIcon = findViewById(R.id.iv_empty_icon);
        mTvEmptyText = findViewById(R.id.tv_empty_text);
        
        // 初始化多选相关组件
        mLlNormalActions = findViewById(R.id.ll_normal_actions);
        mLlMultiSelectActions = findViewById(R.id.ll_multi_select_actions);
        mTvSelectedCount = findViewById(R.id.tv_selected_count);
        mTvSelectAll = findViewById(R.id.tv_select_all);
        mBtnBatchExtract = findViewById(R.id.btn_batch_extract);
        mBtnCancel = findViewById(R.id.btn_cancel);

        // 设置RecyclerView
        mRvZipFiles.setLayoutManager(new LinearLayoutManager(this));
        // The adapter must be created before updateSortTypeText runs below, because that method
        // reads the current sort type and direction from it.
        mAdapter = new ZipFileAdapter(this);
        mRvZipFiles.setAdapter(mAdapter);

        // 初始化排序显示
        updateSortTypeText();
        
        // 初始化UI状态
        mLlNormalActions.setVisibility(View.VISIBLE);
        // The activity starts in normal mode. The adapter's onMultiSelectModeChanged callback
        // later swaps these two bars.
        mLlMultiSelectActions.setVisibility(View.GONE);
    }

    private void initListeners() {
        mIvBack.setOnClickListener(this);
        mLlSortOption.setOnClickListener(this);
        mTvSortByName.setOnClickListener(this);
        mTvSortByTime.setOnClickListener(this);
        mTvSortBySize.setOnClickListener(this);
        mTvSortByType.setOnClickListener(this);
        mTvSelectAll.setOnClickListener(this);
        mBtnBatchExtract.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        // A plain tap opens the extraction dialog with preview off, and the overflow button opens
        // the option menu. The last two callbacks keep the toolbars and the selected-count label
        // in step with the adapter.
        mAdapter.setOnItemClickListener(new ZipFileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(File zipFile, int position) {
                // 显示解压弹框
                showExtractDialog(zipFile, false);
            }
            
            @Override
            public void onMoreOptionsClick(File zipFile, int position, View anchorView) {
                // 显示更多选项菜单
                showFileOptionsMenu(zipFile, position, anchorView);
            }
            
            @Override
            public void onMultiSelectModeChanged(boolean isMultiSelectMode) {
                updateUIForMultiSelectMode(isMultiSelectMode);
            }
            
            @Override
            public void onSelectionChanged(int selectedCount) {
                updateSelectedCount(selectedCount);
            }
        });
    }

    private void showFileOptionsMenu(File zipFile, int position, View anchorView) {
        // 创建Dialog（未显示）
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_extract_layout); // 复用现有布局
        
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        // 创建菜单
        PopupMenu popup = new PopupMenu(this, anchorView);
        // Item ids 1 to 3 are the keys the listener below matches. Group and order are 0 for all
        // three items, so they appear in the order they are added.
        popup.getMenu().add(0, 1, 0, "预览查看并解压");
        popup.getMenu().add(0, 2, 0, "直接解压");
        popup.getMenu().add(0, 3, 0, "查看文件路径");

        // Returning true marks the click as handled. Any id outside 1 to 3 returns false, which
        // leaves the click to the menu's default handling.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    openZipPreview(zipFile);
                    return true;
                case 2:
                    showExtractDialog(zipFile, false);
                    return true;
                case 3:
                    showFilePathDialog(zipFile);
                    return true;
                default:
                    return false;
            }
        });
        
        popup.show();
    }
    
    /**
     * Shows the absolute path in a plain alert whose single button only closes it.
     */
    private void showFilePathDialog(File zipFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("文件路径");
        builder.setMessage(zipFile.getAbsolutePath());
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    /**
     * Builds the single-archive extraction dialog. The destination view starts at a default folder
     * and can be replaced through selectExtractPath. Whatever text it holds when the button is
     * pressed becomes the folder passed to extractZipFile.
     */
    private void showExtractDialog(final File zipFile, final boolean openPreview) {
        // 创建解压对话框
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_extract_layout);
        
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            // The dialog is 90% of the screen width, so a 1080-pixel-wide display gives 972
            // pixels. The transparent window background leaves only the layout's own background
            // visible.
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        // 设置文件图标和路径
        ImageView ivFileIcon = dialog.findViewById(R.id.iv_file_icon);
        TextView tvFilePath = dialog.findViewById(R.id.tv_file_path);
        TextView tvExtractPath = dialog.findViewById(R.id.tv_extract_path);
        TextView tvCustomPath = dialog.findViewById(R.id.tv_custom_path);
        Button btnExtractNow = dialog.findViewById(R.id.btn_extract_now);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        
        // The default destination set next ends with a slash, while the batch dialog shows the
        // same folder without one. Both resolve to the same directory once they are passed to new
        // File.
        tvFilePath.setText(zipFile.getAbsolutePath());
        //默认解压地址
        tvExtractPath.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zip/unpack/");
        
        // 设置文件图标
        String extension = zipFile.getName().toLowerCase();
        // Only the suffix of the lowercased name is tested, so a file named DATA.RAR takes the
        // second branch.
        if (extension.endsWith(".zip")) {
            ivFileIcon.setImageResource(R.drawable.ic_zip_file);
        } else if (extension.endsWith(".rar")) {
            ivFileIcon.setImageResource(R.drawable.ic_zip_file);
        } else if (extension.endsWith(".7z")) {
            ivFileIcon.setImageResource(R.drawable.ic_zip_file);
        } else {
            ivFileIcon.setImageResource(R.drawable.ic_zip_file);
        }
        
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        // 设置自定义路径点击事件
        tvCustomPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this dialog's destination view to selectExtractPath so the picker result
                // can be written into it while the dialog stays open.
                selectExtractPath(dialog, tvExtractPath);
            }
        });
        
        btnExtractNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is read at click time, so a folder chosen in the picker, which
                // onActivityResult has already written into this view, is the one used.
                String extractPath = tvExtractPath.getText().toString();
                extractZipFile(zipFile, extractPath, openPreview);
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }

    /**
     * Runs one extraction off the main thread. The progress dialog is shown first, then the
     * archive is unpacked into a subfolder of extractPath named after it and the result is
     * recorded. The outcome is reported on the UI thread, where a success with openPreview set
     * opens ExtractContentActivity on that subfolder.
     */
    private void extractZipFile(final File zipFile, final String extractPath, final boolean openPreview) {
        // 显示正在解压的进度对话框
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("解压文件");
        progressDialog.setMessage("正在解压...");
        progressDialog.setCancelable(false);
        // The progress dialog cannot be cancelled, so it stays up until the UI-thread runnable at
        // the end of the worker dismisses it.
        progressDialog.show();

        // 在后台线程中进行解压操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 确保目标路径存在
                File targetDir = new File(extractPath);
                // mkdirs also creates every missing parent. Its result is not checked; if the
                // folder cannot be created, unzip fails later and returns false.
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                
                // 创建以压缩包文件名命名的文件夹
                String zipFileName = zipFile.getName();
                // Only the last extension is dropped, so "photos.2020.zip" gives the folder
                // "photos.2020" and "a.tar" gives "a".
                String folderName = zipFileName.substring(0, zipFileName.lastIndexOf("."));
                File finalTargetDir = new File(targetDir, folderName);
                if (!finalTargetDir.exists()) {
                    finalTargetDir.mkdirs();
                }
                
                // unzip returns false on any failure, and also for a readable file that yields no
                // zip entries. That covers the rar, 7z and tar files the scan lists.
                boolean success = unzip(zipFile, finalTargetDir);
                
                // 记录解压历史
                ZipRecordManager.getInstance(ZipListActivity.this).addExtractRecord(
                        zipFile, finalTargetDir.getAbsolutePath(), success);
                
                // 在主线程中更新UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success flag and target folder were fixed on the worker thread
                        // before this runnable was posted, so this code only reads values that no
                        // longer change.
                        progressDialog.dismiss();
                        if (success) {
                            Toast.makeText(ZipListActivity.this, "解压成功", Toast.LENGTH_SHORT).show();
                            if (openPreview) {
                                // 解压成功后跳转到解压内容预览页面
                                Intent intent = new Intent(ZipListActivity.this, ExtractContentActivity.class);
                                intent.putExtra("extract_path", finalTargetDir.getAbsolutePath());
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(ZipListActivity.this, "解压失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    // 检查存储权限
    private void checkStoragePermission() {
        // 在Android 11及以上版本检查是否有MANAGE_EXTERNAL_STORAGE权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 on, only the all-files access grant counts. Below that, both the
            // read and the write runtime permissions must be granted. Any missing grant goes
            // through the explanation dialog.
            if (!Environment.isExternalStorageManager()) {
                showPermissionExplanationDialog();
            } else {
                // 已经有完整的存储权限，可以扫描所有目录
                loadZipFiles();
            }
        } else {
            // Android 10及以下版本使用传统权限
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // 已经有存储权限，开始扫描ZIP文件
                loadZipFiles();
            } else {
                // 请求存储权限
                showPermissionExplanationDialog();
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the legacy request (code 100) is handled here. On Android 11 and later the
        // all-files grant comes back through onActivityResult instead.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // An empty result array leaves allGranted false. Both outcomes still start the scan; a
            // refusal only narrows which folders the scan can read.
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            if (allGranted) {
                // 权限已授予，开始扫描ZIP文件
                loadZipFiles();
            } else {
                // 权限被拒绝，但仍尝试加载（可能只能扫描部分目录）
                loadZipFiles();
            }
        }
    }

    /**
     * Each call starts its own worker thread, so two quick calls run two scans, and whichever
     * finishes last sets the list shown.
     */
    private void loadZipFiles() {
        // 显示加载状态
        showLoadingIndicator();
        
        // 在后台线程中扫描ZIP文件
        new Thread(() -> {
            // 去除重复项
            Set<String> seenPaths = new HashSet<>();
            // This second pass checks each scanned file again: it must exist, be a regular file
            // and have a supported extension. It keeps only the first entry for each absolute
            // path, so the adapter never receives the same path twice.
            List<File> zipFiles = new ArrayList<>();
            
            // 获取扫描结果
            List<File> scannedFiles = scanZipFiles();
            
            // 去重处理
            for (File file : scannedFiles) {
                if (file == null || !file.exists() || !file.isFile()) {
                    continue;
                }
                
                // 检查是否是支持的扩展名
                if (!isZipFile(file.getName())) {
                    continue;
                }
                
                String path = file.getAbsolutePath();
                if (!seenPaths.contains(path)) {
                    seenPaths.add(path);
                    zipFiles.add(file);
                } else {
                    // 调试信息，如果发现重复项
                    System.out.println("发现重复文件: " + path);
                }
            }
            
            // 在主线程中更新UI
            runOnUiThread(() -> {
                // 隐藏加载状态
                hideLoadingIndicator();
                
                // An empty result swaps the progress bar for the empty icon and message. Otherwise
                // the list is shown and the sort label is refreshed after setData.
                if (zipFiles.isEmpty()) {
                    // 显示空状态
                    showEmptyView();
                } else {
                    // 隐藏空状态
                    hideEmptyView();
                    mAdapter.setData(zipFiles);
                    updateSortTypeText();
                }
            });
        }).start();
    }
    
    /**
     * Loading reuses the empty-state container. The list is hidden, and the container shows the
     * progress bar and a scanning message instead of the icon. hideLoadingIndicator hides only the
     * bar and leaves the rest to showEmptyView or hideEmptyView.
     */
    private void showLoadingIndicator() {
        // 显示加载状态
        mLlEmptyView.setVisibility(View.VISIBLE);
        mRvZipFiles.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mIvEmptyIcon.setVisibility(View.GONE);
        mTvEmptyText.setText("正在扫描压缩文件...");
    }
    
    private void hideLoadingIndicator() {
        // 隐藏加载状态
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * 扫描压缩文件
     * 有完整文件访问权限时递归扫描整个外部存储，否则扫描根目录下的主要目录
     */
    private List<File> scanZipFiles() {
        // Every scanning helper shares these three collections. zipFiles gathers results in the
        // order found, processedPaths holds the absolute paths of archives already added, and
        // scannedDirectories holds folders already visited, so a folder reached by two routes is
        // listed only once.
        List<File> zipFiles = new ArrayList<>();
        Set<String> processedPaths = new HashSet<>();
        Set<String> scannedDirectories = new HashSet<>();
        
        long totalStartTime = System.currentTimeMillis();
        Log.d("ZipScanner", "开始扫描压缩文件...");
        
        // 显示扫描提示
        runOnUiThread(() -> {
            // This method runs on the loader's worker thread, so the toast has to be posted to the
            // UI thread.
            Toast.makeText(this, "正在进行全盘扫描，可能需要较长时间...", Toast.LENGTH_LONG).show();
        });
        
        // 使用递归扫描整个外部存储
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            // With all-files access the whole external storage root is walked recursively.
            // Otherwise, including on every version below Android 11, scanRootDirectories decides
            // which folders are reached.
            Log.d("ZipScanner", "扫描整个外部存储目录...");
            int beforeScanCount = zipFiles.size();
            scanDirectoryRecursively(Environment.getExternalStorageDirectory(), zipFiles, processedPaths, scannedDirectories, 0);
            int afterScanCount = zipFiles.size();
            Log.d("ZipScanner", "整个外部存储扫描完成，新增 " + (afterScanCount - beforeScanCount) + " 个文件");
        } else {
            // 没有权限或Android版本较低，只扫描根目录下的主要目录
            Log.d("ZipScanner", "扫描根目录下的主要目录...");
            scanRootDirectories(zipFiles, processedPaths, scannedDirectories);
        }
        
        long totalTime = System.currentTimeMillis() - totalStartTime;
        Log.d("ZipScanner", "扫描完成，总共找到 " + zipFiles.size() + " 个压缩文件，耗时 " + totalTime + " 毫秒");
        for (int i = 0; i < zipFiles.size(); i++) {
            Log.d("ZipScanner", "文件 " + (i+1) + ": " + zipFiles.get(i).getAbsolutePath());
        }
        
        return zipFiles;
    }
    
    /**
     * 检查目录是否应该被跳过
     */
    private boolean shouldSkipDirectory(File directory) {
        if (directory == null) return true;
        
        // Only the folder's own name is tested, without regard to case, so the rule applies at
        // every depth: Download/Images is skipped just like Pictures at the root, and so is any
        // name that starts with a dot. A walk that starts below a listed folder still runs,
        // because the names of ancestors are never tested.
        String dirName = directory.getName().toLowerCase();
        
        // 跳过隐藏目录
        if (dirName.startsWith(".")) {
            return true;
        }
        
        // 直接跳过黑名单目录
        return dirName.equals("android") ||
               dirName.equals("sys") ||
               dirName.equals("dcim") ||
               dirName.equals("pictures") ||
               dirName.equals("camera") ||
               dirName.equals("screenshots") ||
               dirName.equals("photo") ||
               dirName.equals("photos") ||
               dirName.equals("image") ||
               dirName.equals("images");
    }
    
    /**
     * 扫描存储根目录
     */
    private void scanRootDirectories(List<File> zipFiles, Set<String> processedPaths, Set<String> scannedDirectories) {
        // 直接扫描主存储目录
        File primaryStorage = new File("/storage/emulated/0");
        // The primary volume path is fixed here. The Environment call further down is tried only
        // when this path cannot be read.
        Log.d("ZipScanner", "尝试扫描主存储目录: " + primaryStorage.getAbsolutePath() + ", 是否存在: " + 
                primaryStorage.exists() + ", 是否可读: " + primaryStorage.canRead());
        if (primaryStorage.exists() && primaryStorage.canRead()) {
            // The recursive walk records every folder it enters in scannedDirectories, so the
            // shortcut list below scans only folders the walk did not reach. Download is reached
            // at depth 1 and is skipped there. The Android/data entry is reached only this way,
            // because the walk skips any folder named android.
            scanDirectoryRecursively(primaryStorage, zipFiles, processedPaths, scannedDirectories, 0);
            scannedDirectories.add(primaryStorage.getAbsolutePath());
            
            // 扫描用户最常用的目录作为备份，以防递归扫描覆盖不全
            String[] importantDirs = {
                    primaryStorage.getAbsolutePath() + "/Download",
                    primaryStorage.getAbsolutePath() + "/Documents",
                    primaryStorage.getAbsolutePath() + "/Android/data/com.tencent.mm/MicroMsg/Download",  // 微信
                    primaryStorage.getAbsolutePath() + "/Tencent/QQfile_recv",  // QQ
                    primaryStorage.getAbsolutePath() + "/Tencent/MicroMsg/Download",  // 微信
                    primaryStorage.getAbsolutePath() + "/WeChat"  // 微信
            };
            
            for (String dirPath : importantDirs) {
                File dir = new File(dirPath);
                // Each shortcut must exist, be readable and have a name that shouldSkipDirectory
                // accepts. Missing folders are passed over without a log line.
                if (!scannedDirectories.contains(dirPath) && dir.exists() && 
                        dir.canRead() && !shouldSkipDirectory(dir)) {
                    Log.d("ZipScanner", "尝试扫描重要子目录: " + dirPath);
                    scanDirectoryRecursively(dir, zipFiles, processedPaths, scannedDirectories, 0);
                    scannedDirectories.add(dirPath);
                }
            }
        } else {
            Log.e("ZipScanner", "无法访问主存储目录: " + primaryStorage.getAbsolutePath());
            
            // 尝试通过Environment获取正确的存储路径
            try {
                // When the fixed path cannot be read, Environment's external storage directory is
                // tried once instead. Any exception is only logged.
                File externalStorage = Environment.getExternalStorageDirectory();
                String externalPath = externalStorage.getAbsolutePath();
                
                if (!scannedDirectories.contains(externalPath) && externalStorage.exists() && externalStorage.canRead()) {
                    Log.d("ZipScanner", "通过Environment API访问存储: " + externalPath);
                    scanDirectoryRecursively(externalStorage, zipFiles, processedPaths, scannedDirectories, 0);
                    scannedDirectories.add(externalPath);
                }
            } catch (Exception e) {
                Log.e("ZipScanner", "尝试使用Environment API访问存储失败: " + e.getMessage());
            }
        }
        
        // 尝试查找其他可能的外部存储卡
        try {
            // getExternalFilesDirs returns this app's files folder on each volume, primary first,
            // so entries from index 1 onward point to other volumes. Null entries stand for
            // volumes that are not available.
            File[] externalDirs = getExternalFilesDirs(null);
            if (externalDirs != null && externalDirs.length > 1) {
                for (int i = 1; i < externalDirs.length; i++) { // 跳过第一个(主存储)
                    File externalDir = externalDirs[i];
                    if (externalDir != null) {
                        // 获取外部存储卡的根目录
                        String path = externalDir.getAbsolutePath();
                        // The volume root is the text before "Android/data", so
                        // "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234/"
                        // with its trailing slash. A path without that marker, or with the marker
                        // at index 0, is ignored.
                        int index = path.indexOf("Android/data");
                        if (index > 0) {
                            String rootPath = path.substring(0, index);
                            File sdcardRoot = new File(rootPath);
                            
                            // 检查目录是否已扫描
                            if (scannedDirectories.contains(rootPath)) {
                                Log.d("ZipScanner", "目录已扫描过，跳过: " + rootPath);
                                continue;
                            }
                            
                            Log.d("ZipScanner", "尝试扫描外置SD卡: " + rootPath + ", 是否存在: " + 
                                    sdcardRoot.exists() + ", 是否可读: " + sdcardRoot.canRead());
                            // The volume root passes the same existence, readability and name
                            // checks as the shortcut folders before it is walked recursively.
                            if (sdcardRoot.exists() && sdcardRoot.canRead() && !shouldSkipDirectory(sdcardRoot)) {
                                scanDirectoryRecursively(sdcardRoot, zipFiles, processedPaths, scannedDirectories, 0);
                                scannedDirectories.add(rootPath);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ZipScanner", "扫描外部存储卡时出错: " + e.getMessage());
        }
    }
    
    /**
     * 扫描常用目录
     */
    private void scanCommonDirectories(List<File> zipFiles, Set<String> processedPaths, Set<String> scannedDirectories) {
        // 1. 扫描下载目录
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Walks the public Downloads and Documents folders, then selected app folders under
        // Android/data. A step is skipped when scannedDirectories already holds its path, so
        // running this after another scan adds only folders not yet visited.
        String downloadPath = downloadDir.getAbsolutePath();
        if (!scannedDirectories.contains(downloadPath)) {
            Log.d("ZipScanner", "扫描下载目录: " + downloadPath);
            scanDirectoryRecursively(downloadDir, zipFiles, processedPaths, scannedDirectories, 0);
            scannedDirectories.add(downloadPath);
        }
        
        // 2. 扫描文档目录
        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        String documentsPath = documentsDir.getAbsolutePath();
        if (!scannedDirectories.contains(documentsPath)) {
            Log.d("ZipScanner", "扫描文档目录: " + documentsPath);
            scanDirectoryRecursively(documentsDir, zipFiles, processedPaths, scannedDirectories, 0);
            scannedDirectories.add(documentsPath);
        }
        
        // 3. 扫描Android/data下的应用目录
        try {
            // The per-app folders are tried whether Android/data is readable, unreadable or
            // throws. Only the readable case marks Android/data itself as scanned, and an
            // Android/data path already in the set skips the whole step.
            File androidDataDir = new File(Environment.getExternalStorageDirectory(), "Android/data");
            String androidDataPath = androidDataDir.getAbsolutePath();
            if (!scannedDirectories.contains(androidDataPath)) {
                Log.d("ZipScanner", "尝试扫描Android/data目录: " + androidDataPath);
                if (androidDataDir.exists() && androidDataDir.isDirectory() && androidDataDir.canRead()) {
                    // 不直接扫描整个Android/data目录，而是只扫描几个常见的可能包含压缩文件的应用目录
                    scanAndroidDataSubDirectories(zipFiles, processedPaths, scannedDirectories);
                    scannedDirectories.add(androidDataPath);
                } else {
                    Log.d("ZipScanner", "Android/data目录不存在、不是目录或无法读取");
                    // 即使Android/data目录无法直接访问，我们仍然尝试访问它的子目录
                    scanAndroidDataSubDirectories(zipFiles, processedPaths, scannedDirectories);
                }
            }
        } catch (Exception e) {
            Log.e("ZipScanner", "访问Android/data目录时出错: " + e.getMessage());
            // 即使访问Android/data目录出错，仍然尝试扫描其中的常见子目录
            scanAndroidDataSubDirectories(zipFiles, processedPaths, scannedDirectories);
        }
    }
    
    /**
     * 扫描Android/data下的常见子目录
     */
    private void scanAndroidDataSubDirectories(List<File> zipFiles, Set<String> processedPaths, Set<String> scannedDirectories) {
        // 只扫描常见的可能包含压缩文件的应用包名
        String[] commonAppPackages = {
                "com.android.providers.downloads", // 下载管理器
                "com.android.documentsui",  // 文档管理器
                "com.google.android.apps.docs", // 谷歌文档
                "com.tencent.mm",  // 微信
                "com.tencent.mobileqq",  // QQ
                "com.huawei.hidisk",  // 华为网盘
                "com.alibaba.android.rimet",  // 钉钉
                "com.baidu.netdisk",  // 百度网盘
                "com.tencent.qqmusic",  // QQ音乐
                "com.netease.cloudmusic",  // 网易云音乐
                "com.sina.weibo",  // 微博
                "com.eg.android.AlipayGphone",  // 支付宝
                "com.taobao.taobao",  // 淘宝
                "com.jingdong.app.mall",  // 京东
                "com.xunmeng.pinduoduo",  // 拼多多
        };
        
        // For each listed package the app folder is Android/data/<package> under external storage.
        // Only its files and cache subfolders are walked, never the app folder itself, so its
        // other subfolders stay unscanned.
        File androidDataDir = new File(Environment.getExternalStorageDirectory(), "Android/data");
        
        for (String packageName : commonAppPackages) {
            File appDir = new File(androidDataDir, packageName);
            String appPath = appDir.getAbsolutePath();
            if (!scannedDirectories.contains(appPath)) {
                // 同时检查files和cache目录
                File filesDir = new File(appDir, "files");
                File cacheDir = new File(appDir, "cache");
                
                Log.d("ZipScanner", "尝试扫描应用目录: " + appPath);
                
                if (filesDir.exists() && filesDir.isDirectory() && filesDir.canRead() && !shouldSkipDirectory(filesDir)) {
                    scanDirectoryRecursively(filesDir, zipFiles, processedPaths, scannedDirectories, 0);
                    scannedDirectories.add(filesDir.getAbsolutePath());
                }
                
                if (cacheDir.exists() && cacheDir.isDirectory() && cacheDir.canRead() && !shouldSkipDirectory(cacheDir)) {
                    scanDirectoryRecursively(cacheDir, zipFiles, processedPaths, scannedDirectories, 0);
                    scannedDirectories.add(cacheDir.getAbsolutePath());
                }
                
                // The app folder is marked as scanned even when neither subfolder could be read,
                // so a later call skips that package entirely.
                scannedDirectories.add(appPath);
            }
        }
    }
    
    /**
     * 扫描应用专属目录
     */
    private void scanAppSpecificDirectories(List<File> zipFiles, Set<String> processedPaths, Set<String> scannedDirectories) {
        // Lists this app's internal files folder, and its folder on each external volume, one
        // level deep through scanDirectoryForZipFiles, without entering subfolders. Any exception
        // is logged and ends the whole method.
        try {
            // 获取应用内部存储目录
            File internalDir = getFilesDir();
            String internalPath = internalDir.getAbsolutePath();
            if (!scannedDirectories.contains(internalPath)) {
                Log.d("ZipScanner", "扫描应用内部存储目录: " + internalPath);
                scanDirectoryForZipFiles(internalDir, zipFiles, processedPaths);
                scannedDirectories.add(internalPath);
            }
            
            // 获取应用外部存储目录
            File[] externalDirs = getExternalFilesDirs(null);
            // Null entries from getExternalFilesDirs are skipped, and the others are scanned only
            // if their path is not already in scannedDirectories.
            for (File externalDir : externalDirs) {
                if (externalDir != null) {
                    String externalPath = externalDir.getAbsolutePath();
                    if (!scannedDirectories.contains(externalPath)) {
                        Log.d("ZipScanner", "扫描应用外部存储目录: " + externalPath);
                        scanDirectoryForZipFiles(externalDir, zipFiles, processedPaths);
                        scannedDirectories.add(externalPath);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ZipScanner", "扫描应用专属目录时出错: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 递归扫描目录，跳过已扫描的目录并记录错误
    private void scanDirectoryRecursively(File directory, List<File> zipFiles, Set<String> processedPaths, Set<String> scannedDirectories, int depth) {
        // 避免过深的递归和无限递归
        if (depth > 15) {  // 最大递归深度15
            Log.d("ZipScanner", "达到最大递归深度 15，停止扫描: " + directory.getAbsolutePath());
            return;
        }
        
        // The walk starts at depth 0, and each readable subfolder is visited with depth + 1, so
        // the starting folder and up to fifteen levels below it are listed. A folder's path is
        // added to scannedDirectories before its contents are read, so reaching the same path
        // again returns at once. A symbolic link that leads back up produces a longer absolute
        // path each time, so only the depth cap ends that loop.
        if (directory == null) {
            return;
        }
        
        // 检查是否应该跳过该目录
        if (shouldSkipDirectory(directory)) {
            Log.d("ZipScanner", "跳过目录: " + directory.getAbsolutePath());
            return;
        }
        
        // 获取目录路径
        String dirPath = directory.getAbsolutePath();
        
        // 检查是否已扫描过
        if (scannedDirectories.contains(dirPath)) {
            Log.d("ZipScanner", "目录已扫描过，跳过: " + dirPath);
            return;
        }
        
        // 记录已扫描的目录
        scannedDirectories.add(dirPath);
        
        try {
            Log.d("ZipScanner", "递归扫描目录(深度" + depth + "): " + dirPath);
            
            // 按路径重新创建File对象
            File dir = new File(dirPath);
            // The directory is rebuilt from its path and checked again, since it may have vanished
            // or changed type after its parent was listed.
            if (!dir.exists()) {
                Log.d("ZipScanner", "目录不存在: " + dirPath);
                return;
            }
            if (!dir.isDirectory()) {
                // A path that turns out to be a file is added only if it has a supported extension
                // and has not been seen before. Any other non-folder is logged and dropped.
                if (dir.isFile() && isZipFile(dir.getName())) {
                    // 传入的路径本身是压缩文件
                    String path = dir.getAbsolutePath();
                    if (!processedPaths.contains(path)) {
                        processedPaths.add(path);
                        zipFiles.add(dir);
                        Log.d("ZipScanner", "找到文件: " + path);
                    }
                } else {
                    Log.d("ZipScanner", "目录不可读或不是目录: " + dirPath);
                }
                return;
            }
            if (!dir.canRead()) {
                Log.d("ZipScanner", "目录不可读或不是目录: " + dirPath);
                return;
            }
            
            // 列出目录内容
            File[] files = dir.listFiles();
            // listFiles returns null when the folder cannot be listed, for example after a
            // permission refusal or an I/O error. That ends this folder without stopping the rest
            // of the walk.
            if (files == null) {
                Log.d("ZipScanner", "无法列出目录内容: " + dirPath);
                return;
            }
            
            Log.d("ZipScanner", "目录 " + dirPath + " 中有 " + files.length + " 个文件");
            
            int countFound = 0;
            
            // 遍历文件
            for (File file : files) {
                // Each child has its own try block, so an exception on one entry is logged and the
                // loop moves on to the next sibling. The outer catch covers only failures outside
                // the loop.
                try {
                    // Archives are recognised by name alone through isZipFile. A subfolder is
                    // entered only when readable, and its own call runs the skip and
                    // already-scanned checks again.
                    if (file.isFile() && isZipFile(file.getName())) {
                        String path = file.getAbsolutePath();
                        if (!processedPaths.contains(path)) {
                            processedPaths.add(path);
                            zipFiles.add(file);
                            countFound++;
                            Log.d("ZipScanner", "找到文件: " + path);
                        }
                    } else if (file.isDirectory() && file.canRead()) {
                        // 递归扫描子目录
                        scanDirectoryRecursively(file, zipFiles, processedPaths, scannedDirectories, depth + 1);
                    }
                } catch (Exception e) {
                    Log.e("ZipScanner", "处理文件时出错: " + file.getAbsolutePath() + ", " + e.getMessage());
                    // 继续扫描其他文件，忽略错误
                }
            }
            
            Log.d("ZipScanner", "在目录 " + dirPath + " 中找到 " + countFound + " 个压缩文件");
            
        } catch (Exception e) {
            Log.e("ZipScanner", "扫描目录时出错: " + directory.getAbsolutePath() + ", " + e.getMessage());
        }
    }
    
    // 判断文件是否是支持的压缩文件
    private boolean isZipFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        
        String lowerName = fileName.toLowerCase();
        // Matching is a suffix test on the whole name that ignores case: "Backup.TAR" matches,
        // "a.tar.gz" does not because it ends in ".gz", and a name that is only ".zip" matches
        // too.
        for (String ext : SUPPORTED_EXTENSIONS) {
            if (lowerName.endsWith(ext)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Shows the empty icon and its message in the shared container and hides both the list and the
     * progress bar, which reverses what showLoadingIndicator shows.
     */
    private void showEmptyView() {
        mRvZipFiles.setVisibility(View.GONE);
        mLlEmptyView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mIvEmptyIcon.setVisibility(View.VISIBLE);
        mTvEmptyText.setText("未找到压缩文件");
    }

    /**
     * Only the list and the container are switched here, because hideLoadingIndicator in
     * loadZipFiles has already hidden the progress bar.
     */
    private void hideEmptyView() {
        mRvZipFiles.setVisibility(View.VISIBLE);
        mLlEmptyView.setVisibility(View.GONE);
    }

    /**
     * Flips the sort menu, and when it opens, anchors it BELOW whichever toolbar is showing.
     * addRule with the same verb replaces the earlier anchor, so a mode change between openings
     * moves the menu instead of keeping two rules.
     */
    private void toggleSortMenu() {
        mIsSortMenuVisible = !mIsSortMenuVisible;
        mLlSortMenu.setVisibility(mIsSortMenuVisible ? View.VISIBLE : View.GONE);
        
        // 在多选模式下，需要调整菜单位置
        if (mIsSortMenuVisible) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLlSortMenu.getLayoutParams();
            if (mAdapter.isMultiSelectMode()) {
                // 在多选模式下，菜单应该显示在多选工具栏下方
                params.addRule(RelativeLayout.BELOW, R.id.ll_multi_select_actions);
            } else {
                // 在正常模式下，菜单应该显示在普通工具栏下方
                params.addRule(RelativeLayout.BELOW, R.id.ll_normal_actions);
            }
            mLlSortMenu.setLayoutParams(params);
        }
    }

    private void updateSortTypeText() {
        // Sort types 0 to 3 mean name, time, size and type, the same numbers onClick passes to
        // sortFiles. Direction 0 shows an up arrow and any other value a down arrow. A type
        // outside 0 to 3 leaves the label unchanged.
        int sortType = mAdapter.getCurrentSortType();
        String sortDirection = mAdapter.getCurrentSortDirection() == 0 ? "↑" : "↓";
        switch (sortType) {
            case 0:
                mTvSortType.setText("名称排序 " + sortDirection);
                break;
            case 1:
                mTvSortType.setText("时间排序 " + sortDirection);
                break;
            case 2:
                mTvSortType.setText("大小排序 " + sortDirection);
                break;
            case 3:
                mTvSortType.setText("类型排序 " + sortDirection);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            // The toolbar's back icon first leaves multi-select mode and finishes the activity
            // only from normal mode. The system Back key in onBackPressed adds one more step
            // before these, closing an open sort menu.
            if (mAdapter.isMultiSelectMode()) {
                // 如果在多选模式下，点击返回键退出多选模式
                mAdapter.exitMultiSelectMode();
            } else {
                // 否则退出Activity
                finish();
            }
        } else if (id == R.id.ll_sort_option) {
            toggleSortMenu();
        } else if (id == R.id.tv_sort_by_name) {
            // Each sort choice has the adapter re-sort, refreshes the label from the adapter's new
            // state, and then closes the menu.
            mAdapter.sortFiles(0);
            updateSortTypeText();
            hideSortMenu();
        } else if (id == R.id.tv_sort_by_time) {
            mAdapter.sortFiles(1);
            updateSortTypeText();
            hideSortMenu();
        } else if (id == R.id.tv_sort_by_size) {
            mAdapter.sortFiles(2);
            updateSortTypeText();
            hideSortMenu();
        } else if (id == R.id.tv_sort_by_type) {
            mAdapter.sortFiles(3);
            updateSortTypeText();
            hideSortMenu();
        } else if (id == R.id.tv_select_all) {
            toggleSelectAll();
        } else if (id == R.id.btn_batch_extract) {
            startBatchExtract();
        } else if (id == R.id.btn_cancel) {
            mAdapter.exitMultiSelectMode();
        }
    }
    
    /**
     * Closes the menu without toggling and keeps mIsSortMenuVisible false, so the next
     * toggleSortMenu opens it again.
     */
    private void hideSortMenu() {
        mLlSortMenu.setVisibility(View.GONE);
        mIsSortMenuVisible = false;
    }
    
    // 切换全选/取消全选
    private void toggleSelectAll() {
        // When every item is selected the selection is cleared, and otherwise all items are
        // selected. With an empty list both counts are 0, so the clear branch runs.
        if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
            mAdapter.clearSelection();
            mTvSelectAll.setText("全选");
        } else {
            mAdapter.selectAll();
            mTvSelectAll.setText("取消全选");
        }
    }
    
    // 更新UI为多选模式
    private void updateUIForMultiSelectMode(boolean isMultiSelectMode) {
        if (isMultiSelectMode) {
            mLlNormalActions.setVisibility(View.GONE);
            mLlMultiSelectActions.setVisibility(View.VISIBLE);
            // Entering multi-select resets the select-all label to its select wording.
            // updateSelectedCount then corrects the label as the selection changes.
            mTvSelectAll.setText("全选");
        } else {
            mLlNormalActions.setVisibility(View.VISIBLE);
            mLlMultiSelectActions.setVisibility(View.GONE);
        }
    }
    
    // 更新选中数量
    private void updateSelectedCount(int selectedCount) {
        // The select-all label follows the count: when it equals the item count the label offers
        // to deselect, and any lower count offers to select. With 3 items, 3 selected shows
        // deselect and 2 shows select, and 0 of 0 counts as all selected.
        mTvSelectedCount.setText("已选择 " + selectedCount + " 个文件");
        
        // 更新全选按钮文本
        if (selectedCount == mAdapter.getItemCount()) {
            mTvSelectAll.setText("取消全选");
        } else {
            mTvSelectAll.setText("全选");
        }
    }
    
    // 开始批量解压
    private void startBatchExtract() {
        // An empty selection stops here with a toast, so the batch dialog is shown only with at
        // least one file.
        List<File> selectedFiles = mAdapter.getSelectedFiles();
        if (selectedFiles.isEmpty()) {
            Toast.makeText(this, "请选择要解压的文件", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示批量解压对话框
        showBatchExtractDialog(selectedFiles);
    }
    
    // 显示批量解压对话框
    private void showBatchExtractDialog(final List<File> selectedFiles) {
        // Builds the batch destination dialog. It shows how many archives were chosen, creates the
        // default folder up front and shows its path without a trailing slash, and uses
        // selectExtractPath, like the single-file dialog, for a custom folder.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_batch_extract_layout);
        
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // This dialog is full width with its height wrapped to the content, unlike the
            // 90%-width single-file dialog.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        TextView tvSelectedCount = dialog.findViewById(R.id.tv_selected_count);
        TextView tvExtractPath = dialog.findViewById(R.id.tv_extract_path);
        TextView tvCustomPath = dialog.findViewById(R.id.tv_custom_path);
        Button btnExtractNow = dialog.findViewById(R.id.btn_extract_now);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        
        tvSelectedCount.setText("已选择 " + selectedFiles.size() + " 个压缩文件");
        
        // 设置默认解压路径
        File defaultExtractDir = new File(Environment.getExternalStorageDirectory(), "zip/unpack/");
        if (!defaultExtractDir.exists()) {
            defaultExtractDir.mkdirs();
        }
        tvExtractPath.setText(defaultExtractDir.getAbsolutePath());
        
        tvCustomPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectExtractPath(dialog, tvExtractPath);
            }
        });
        
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        btnExtractNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, but the text view keeps its text, so the path
                // read next is the one shown, including a folder chosen in the picker.
                dialog.dismiss();
                String extractPath = tvExtractPath.getText().toString();
                batchExtractZipFiles(selectedFiles, extractPath);
            }
        });
        
        dialog.show();
    }
    
    // 批量解压压缩文件
    private void batchExtractZipFiles(final List<File> zipFiles, final String extractPath) {
        // 显示正在解压的进度对话框
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // Extracts the archives one after another on a single worker thread. The horizontal
        // progress dialog counts files, and its maximum is the number of archives.
        progressDialog.setTitle("批量解压");
        progressDialog.setMessage("正在解压 (0/" + zipFiles.size() + ")");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(zipFiles.size());
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // 在后台线程中进行解压操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                int successCount = 0;
                int failCount = 0;
                
                // Files are extracted in list order. A failure in one archive only raises
                // failCount, and the loop moves on to the next.
                for (int i = 0; i < zipFiles.size(); i++) {
                    final int currentIndex = i;
                    final File zipFile = zipFiles.get(i);
                    
                    // 更新进度
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage("正在解压 (" + (currentIndex + 1) + "/" + zipFiles.size() + "): " + zipFile.getName());
                            // Progress is set to the index before that file is extracted, so it
                            // counts finished files. For 3 archives the bar reads 0, 1 and 2 while
                            // the message shows 1/3, 2/3 and 3/3, and the dialog is dismissed
                            // before it shows 3.
                            progressDialog.setProgress(currentIndex);
                        }
                    });
                    
                    // 创建以压缩包文件名命名的文件夹
                    String zipFileName = zipFile.getName();
                    String folderName = zipFileName.substring(0, zipFileName.lastIndexOf("."));
                    // As in extractZipFile, each archive gets a folder named after it under
                    // extractPath. Two selected archives whose names differ only in extension,
                    // such as a.zip and a.rar, both map to folder "a", so their entries are
                    // written to the same place.
                    File finalTargetDir = new File(extractPath, folderName);
                    if (!finalTargetDir.exists()) {
                        finalTargetDir.mkdirs();
                    }
                    
                    // 执行解压
                    boolean success = unzip(zipFile, finalTargetDir);
                    
                    // 记录解压历史
                    if (success) {
                        // Here only successful extractions are recorded, while extractZipFile
                        // records failures as well.
                        successCount++;
                        ZipRecordManager.getInstance(ZipListActivity.this).addExtractRecord(
                                zipFile, finalTargetDir.getAbsolutePath(), true);
                    } else {
                        failCount++;
                    }
                }
                
                // The anonymous runnable below can capture only final or effectively final locals,
                // so it gets final copies of the counters.
                final int finalSuccessCount = successCount;
                final int finalFailCount = failCount;
                
                // 在主线程中更新UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast reports both counters, so three archives with one failure read
                        // 2 succeeded and 1 failed, and the adapter then leaves multi-select mode.
                        progressDialog.dismiss();
                        String message = "批量解压完成：成功 " + finalSuccessCount + " 个，失败 " + finalFailCount + " 个";
                        Toast.makeText(ZipListActivity.this, message, Toast.LENGTH_LONG).show();
                        
                        // 退出多选模式
                        mAdapter.exitMultiSelectMode();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Each Back press handles one step: it closes the sort menu first, then leaves
        // multi-select mode, and only then falls through to the default behaviour.
        if (mIsSortMenuVisible) {
            hideSortMenu();
        } else if (mAdapter.isMultiSelectMode()) {
            mAdapter.exitMultiSelectMode();
        } else {
            super.onBackPressed();
        }
    }

    // 显示权限解释对话框
    private void showPermissionExplanationDialog() {
        // Back and outside taps cannot dismiss this dialog, so the user must pick a button. Either
        // button leads to loadZipFiles, directly or through one of the permission callbacks.
        new AlertDialog.Builder(this)
            .setTitle("需要文件访问权限")
            .setMessage("为了扫描所有目录中的压缩文件，应用需要完全的文件访问权限。\n\n" +
                    "如果不授予此权限，应用将无法扫描部分目录，可能会漏掉一些压缩文件。")
            .setPositiveButton("授予权限", (dialog, which) -> {
                // 请求权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later this opens the all-files access settings screen for
                    // this package. If that screen cannot be started, it opens the general
                    // all-files access list instead. Either way the return arrives in
                    // onActivityResult under code 101.
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
                    } catch (Exception e) {
                        // 如果失败，尝试打开通用设置页面
                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
                    }
                } else {
                    // 请求传统存储权限
                    ActivityCompat.requestPermissions(this, 
                            new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, 
                            REQUEST_STORAGE_PERMISSION);
                }
            })
            .setNegativeButton("暂不授予", (dialog, which) -> {
                // Declining still starts a scan with whatever access the app already has.
                Toast.makeText(this, "将使用有限权限扫描，可能无法找到所有文件", Toast.LENGTH_SHORT).show();
                // 尝试当前可用权限下扫描
                loadZipFiles();
            })
            .setCancelable(false)
            .show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MANAGE_STORAGE_PERMISSION) {
            // The code 101 result is judged by querying the grant again, not by resultCode. The
            // scan runs either way and only the toast differs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    // 已获得完整权限
                    Toast.makeText(this, "已获取文件访问权限", Toast.LENGTH_SHORT).show();
                    loadZipFiles();
                } else {
                    // 未获得完整权限，尝试有限访问
                    Toast.makeText(this, "需要所有文件访问权限才能扫描所有目录，将尝试有限扫描", Toast.LENGTH_LONG).show();
                    loadZipFiles();
                }
            }
        } else if (requestCode == REQUEST_SELECT_DIRECTORY && resultCode == RESULT_OK) {
            // The picker result is written into the text view saved by selectExtractPath. A
            // cancelled pick fails the RESULT_OK test above and leaves the shown path unchanged.
            if (data != null && mCurrentExtractPathView != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // getPathFromUri falls back to the default unpack folder when it cannot
                    // resolve the URI, so the path shown may be that default rather than the
                    // folder that was picked.
                    String path = getPathFromUri(uri);
                    if (path != null && !path.isEmpty()) {
                        mCurrentExtractPathView.setText(path);
                        // 确保路径被正确设置
                        mCurrentExtractPathView.setSelected(true);
                        Toast.makeText(this, "已选择路径: " + path, Toast.LENGTH_SHORT).show();
                    } else {
                        // 无法获取路径时提示
                        Toast.makeText(this, "无法获取所选路径，将使用默认路径", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    
    // 请求系统目录选择器
    private Dialog mCurrentExtractDialog;
    private TextView mCurrentExtractPathView;
    /**
     * Opens the system directory picker and saves the target view in a field. Only one pick can be
     * pending, because a later call replaces the saved view.
     */
    private void selectExtractPath(final Dialog dialog, final TextView tvExtractPath) {
        // 使用系统文档选择器选择目录
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(Intent.createChooser(intent, "选择解压目录"), REQUEST_SELECT_DIRECTORY);
        
        // 保存当前对话框和路径视图，以便在回调中使用
        mCurrentExtractDialog = dialog;
        // These fields are set after startActivityForResult, but still before the result arrives,
        // because onActivityResult runs on the main thread after this method has returned.
        mCurrentExtractPathView = tvExtractPath;
    }
    
    // 从URI获取文件路径
    private String getPathFromUri(Uri uri) {
        // URIs are resolved in this order: a tree URI goes through getDirectoryPathFromTreeUri,
        // another content URI has its DATA column queried, and a file URI uses its own path.
        // Anything else, or any exception, ends with the default unpack folder, which is created
        // if missing. Each non-null path from the first three routes ends with a slash.
        String path = null;
        try {
            if ("content".equals(uri.getScheme())) {
                // 尝试获取对应的文件路径和目录路径
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // 检查是否是目录URI
                    DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                    // getDirectoryPathFromTreeUri falls back to the default folder, so it never
                    // returns null or empty. A tree URI whose DocumentFile is non-null therefore
                    // always returns from this branch.
                    if (documentFile != null) {
                        // 是目录URI，尝试获取目录路径
                        path = getDirectoryPathFromTreeUri(uri);
                        
                        // 确保路径末尾有斜杠
                        if (path != null && !path.isEmpty()) {
                            return !path.endsWith("/") ? path + "/" : path;
                        }
                    }
                }
                
                // The DATA column holds a file-system path, and only the cursor's first row is
                // read.
                String[] projection = { MediaStore.Files.FileColumns.DATA };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    path = cursor.getString(columnIndex);
                    cursor.close();
                    
                    // 确保路径末尾有斜杠
                    return !path.endsWith("/") ? path + "/" : path;
                }
            } else if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
                
                // 确保路径末尾有斜杠
                return path != null && !path.endsWith("/") ? path + "/" : path;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 如果无法获取有效路径，返回默认目录
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zip/unpack/";
        File defaultDir = new File(path);
        if (!defaultDir.exists()) {
            defaultDir.mkdirs();
        }
        
        return path;
    }
    
    // 从树形URI获取目录路径
    private String getDirectoryPathFromTreeUri(Uri uri) {
        // Maps a tree URI to a path on its storage volume and creates that directory. Example:
        // "/tree/primary:Download/Sub" gives "<storage>/Download/Sub", and "/tree/<volume>:Music"
        // on a removable volume gives "/storage/<volume>/Music". The result has no trailing slash,
        // except for the root of primary storage.
        String path = null;
        if (uri == null) {
            return null;
        }
        
        // 尝试使用DocumentFile获取路径
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                DocumentFile df = DocumentFile.fromTreeUri(this, uri);
                // This route is used only on Android 10 and later, and only when the tree is
                // writable. Otherwise path stays null and the raw URI path is parsed below.
                if (df != null && df.canWrite()) {
                    String docId = uri.getPath();
                    if (docId != null) {
                        // split(..., 2)[1] keeps the text after the first "primary:", which is empty
                        // for the root of primary storage.
                        if (docId.contains("primary:")) {
                            String dirPath = docId.split("primary:", 2)[1];
                            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dirPath;
                        } else if (docId.startsWith("/tree/")) {
                            // Example: "/tree/<volume>:Music" gives "/storage/<volume>/Music".
                            // Without a colon, the stripped text is used as the relative part under
                            // primary storage as it stands.
                            docId = docId.replace("/tree/", "");
                            if (docId.contains(":")) {
                                String[] parts = docId.split(":", 2);
                                path = "/storage/" + parts[0] + "/" + parts[1];
                            } else {
                                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + docId;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // 如果上面的方法失败，尝试使用URI路径
        if (path == null) {
            try {
                path = uri.getPath();
                // Only a path that contains a colon is prefixed with its volume's root.
                // Otherwise the stripped or raw URI path is kept as it stands.
                if (path != null && path.startsWith("/tree/")) {
                    // In this fallback the "primary" volume maps to external storage, so
                    // "/tree/primary:Music" gives the Music folder under external storage.
                    path = path.replace("/tree/", "");
                    if (path.contains(":")) {
                        // 非 primary 的卷挂载在 /storage/<卷 id> 下
                        String[] parts = path.split(":", 2);
                        String volumeRoot = "primary".equals(parts[0]) ? Environment.getExternalStorageDirectory().getAbsolutePath() : "/storage/" + parts[0];
                        path = volumeRoot + "/" + parts[1];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // 如果还是失败，返回默认目录
        if (path == null || path.isEmpty()) {
            // When every route fails, the default unpack folder is used. Like any other result it
            // is created below if missing, and the path is returned even if mkdirs fails.
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zip/unpack/";
        }
        
        // 确保目录存在
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        
        // 末尾斜杠由getPathFromUri添加
        
        return path;
    }

    /**
     * Extracts every entry of zipFile into targetDir through ZipInputStream. Returns true only
     * when the whole stream is read without an exception and holds at least one entry. Any
     * failure, including a rejected entry name or a file that is not a zip (such as a rar, 7z or
     * tar), returns false. Entries written before the failure stay on disk.
     */
    private boolean unzip(File zipFile, File targetDir) {
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry zipEntry;
            boolean hasEntry = false;
            byte[] buffer = new byte[8192];
            // targetPath is canonical and ends with a separator, so a sibling folder cannot pass
            // the prefix test below. With target /x/out, an entry resolving to /x/out2/f fails
            // because it does not start with /x/out/.
            String targetPath = targetDir.getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                hasEntry = true;
                // new File(targetDir, name) keeps any "../" in the entry name. getCanonicalPath
                // below resolves it, so an entry "../f.txt" under target /x/out becomes /x/f.txt,
                // and the exception it triggers stops the whole extraction.
                File entryFile = new File(targetDir, zipEntry.getName());

                // 拒绝解压到目标目录之外的条目
                String entryPath = entryFile.getCanonicalPath();
                // The second test lets through an entry that resolves to the target folder itself,
                // such as "./", whose canonical path has no trailing separator.
                if (!entryPath.startsWith(targetPath) && !(entryPath + File.separator).equals(targetPath)) {
                    throw new IOException("非法的压缩条目: " + zipEntry.getName());
                }

                // Create directories
                File entryDir = zipEntry.isDirectory() ? entryFile : entryFile.getParentFile();
                // A folder entry creates the folder itself, and a file entry creates its parent.
                // Files listed before their folder entry, or with no folder entry at all,
                // therefore still get their parent folders.
                if (!entryDir.isDirectory() && !entryDir.mkdirs()) {
                    throw new FileNotFoundException("无法创建目录: " + entryDir.getAbsolutePath());
                }

                // Extract file
                if (!zipEntry.isDirectory()) {
                    try (FileOutputStream fos = new FileOutputStream(entryFile)) {
                        int len;
                        // read returns -1 at the end of the current entry rather than the end of
                        // the archive, so this loop copies exactly one entry through the shared
                        // 8192-byte buffer.
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                    zipInputStream.closeEntry();
                }
            }
            // ZipInputStream finds no entry in a file that is not a zip
            return hasEntry;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    // 打开ZIP预览
    private void openZipPreview(File zipFile) {
        // Passes the archive's absolute path to ZipPreviewActivity under the key "file_path".
        // Nothing is extracted here.
        Intent intent = new Intent(this, ZipPreviewActivity.class);
        intent.putExtra("file_path", zipFile.getAbsolutePath());
        startActivity(intent);
    }

    /**
     * 使用MediaStore API扫描压缩文件
     */
    private List<File> scanZipFilesWithMediaStore(Set<String> seenPaths) {
        // Queries the external media-store files table for display names ending in a supported
        // extension, then adds rows from the Downloads collection through queryDownloadFiles.
        // seenPaths is shared with the caller, so a path already known is not added again.
        List<File> zipFiles = new ArrayList<>();
        
        // 构建查询
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        
        // 构造查询条件 - 查找所有支持的压缩文件扩展名
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[SUPPORTED_EXTENSIONS.length];
        
        // Builds one LIKE clause per extension, joined by OR. With four extensions the selection
        // has four placeholders, and the arguments are "%.zip", "%.rar", "%.7z" and "%.tar".
        for (int i = 0; i < SUPPORTED_EXTENSIONS.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Files.FileColumns.DISPLAY_NAME).append(" LIKE ?");
            selectionArgs[i] = "%" + SUPPORTED_EXTENSIONS[i];
        }
        
        try {
            // 执行查询
            Cursor cursor = getContentResolver().query(
                    MediaStore.Files.getContentUri("external"),
                    projection,
                    selection.toString(),
                    selectionArgs,
                    null
            );
            
            if (cursor != null) {
                int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
                try {
                    cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                } catch (Exception ignored) {
                    // 某些设备可能不支持MIME_TYPE列
                }
                
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(dataColumnIndex);
                    String fileName = cursor.getString(nameColumnIndex);
                    
                    // 验证文件确实是压缩文件
                    if (filePath != null && isZipFile(fileName) && !seenPaths.contains(filePath)) {
                        // A row is kept only when its path is set, its name passes isZipFile, the
                        // path is new, and the file still exists as a regular file.
                        File file = new File(filePath);
                        if (file.exists() && file.isFile()) {
                            seenPaths.add(filePath);
                            zipFiles.add(file);
                            Log.d("ZipScanner", "MediaStore找到文件: " + filePath);
                        }
                    }
                }
                cursor.close();
            }
            
            // 额外查询Download目录，为了确保抓取所有下载文件
            queryDownloadFiles(zipFiles, seenPaths);
            
        } catch (Exception e) {
            Log.e("ZipScanner", "MediaStore查询出错: " + e.getMessage());
            e.printStackTrace();
        }
        
        return zipFiles;
    }
    
    /**
     * 查询下载目录中的文件
     */
    private void queryDownloadFiles(List<File> zipFiles, Set<String> seenPaths) {
        // MediaStore.Downloads exists only from Android 10 on, so earlier versions return without
        // querying.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return; // 这个方法只在Android 10+上可用
        }
        
        try {
            // 查询下载目录
            String[] projection = {
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.DATA,
            };
            
            // The Downloads query has no selection, so every row is read and the loop filters by
            // name.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
            );
            
            if (cursor != null) {
                // -1 marks a missing DATA column. Such rows have no path and are skipped, because
                // building a File needs one.
                int dataColumnIndex = -1;
                try {
                    dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DATA);
                } catch (Exception ignored) {
                    // 某些设备可能不支持DATA列
                }
                
                int nameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME);
                
                while (cursor.moveToNext()) {
                    String fileName = cursor.getString(nameColumnIndex);
                    if (isZipFile(fileName)) {
                        String filePath = null;
                        if (dataColumnIndex != -1) {
                            filePath = cursor.getString(dataColumnIndex);
                        }
                        
                        if (filePath != null && !seenPaths.contains(filePath)) {
                            File file = new File(filePath);
                            if (file.exists() && file.isFile()) {
                                seenPaths.add(filePath);
                                zipFiles.add(file);
                                Log.d("ZipScanner", "Download目录找到文件: " + filePath);
                            }
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("ZipScanner", "查询Download目录时出错: " + e.getMessage());
        }
    }
    
    /**
     * 扫描目录中的压缩文件
     * 注意：此方法中的任何异常都会被捕获，以确保流畅运行
     */
    private void scanDirectoryForZipFiles(File directory, List<File> zipFiles, Set<String> seenPaths) {
        // Lists one folder without entering subfolders and adds archives whose paths are not yet
        // in seenPaths. A missing, non-folder or unreadable directory returns at once, and errors
        // on single entries are ignored.
        if (directory == null || !directory.exists() || !directory.isDirectory() || !directory.canRead()) {
            return;
        }
        
        try {
            File[] files = directory.listFiles();
            if (files == null) {
                return;
            }
            
            for (File file : files) {
                try {
                    if (file.isFile() && isZipFile(file.getName())) {
                        String path = file.getAbsolutePath();
                        if (!seenPaths.contains(path)) {
                            seenPaths.add(path);
                            zipFiles.add(file);
                            Log.d("ZipScanner", "在目录中找到文件: " + path);
                        }
                    }
                } catch (Exception e) {
                    // 忽略单个文件处理错误
                }
            }
        } catch (Exception e) {
            Log.e("ZipScanner", "扫描目录时出错: " + directory.getAbsolutePath());
        }
    }
}
