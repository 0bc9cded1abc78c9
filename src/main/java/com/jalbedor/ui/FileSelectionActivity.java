package com.jalbedor.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.jalbedor.R;
import com.jalbedor.adapter.FileSelectionAdapter;
import com.jalbedor.bean.FileItem;
import com.jalbedor.utils.ZipRecordManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The activity also handles its own clicks: onClick branches on the view id for the back arrow,
 * the five type tabs, select-all, done and the path row.
 */
public class FileSelectionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the save-folder picker opened by openDirectoryChooser; its result replaces
     * mCompressPath and the path label.
     */
    private static final int REQUEST_CODE_DIRECTORY = 1001;
    /**
     * Runtime request for read and write storage permission, used only below Android 11.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 2001;
    /**
     * Used both for the explanation dialog and for the all-files-access settings screen on Android
     * 11 and up; onActivityResult checks access again when the user returns.
     */
    private static final int REQUEST_MANAGE_STORAGE = 2002;
    /**
     * Folder picker opened from the compress dialog; its result is written into mSavePathTextView
     * rather than into mCompressPath.
     */
    private static final int REQUEST_SELECT_SAVE_DIRECTORY = 3001;
    
    private Button mBtnSelectPath;
    
    private ImageView mIvBack;
    private Button mBtnDone;
    private TextView mTvTypeImage;
    private TextView mTvTypeVideo;
    private TextView mTvTypeLocal;
    private TextView mTvTypeDocument;
    private TextView mTvTypeAudio;
    private TextView mTvSelectAll;
    /**
     * Shows the size of mSelectedFileMap, which covers every tab, not just the visible list.
     */
    private TextView mTvSelectedCount;
    private RecyclerView mRvFiles;
    private Spinner mSpinnerFormat;
    /**
     * Read by the done button; a blank value gets a generated name.
     */
    private EditText mEtCompressFilename;
    private TextView mTvCompressPath;
    /**
     * Shows mCurrentBrowsePath inside mRlFilePath, which is visible only while the local tab is
     * highlighted.
     */
    private TextView mTvCurrentPath;
    private RelativeLayout mRlFilePath;
    private LinearLayout mLlEmptyView;
    private TextView mTvEmptyMessage;
    
    /**
     * Items of the current tab or folder; every load clears and refills this same list, then
     * passes it to the adapter.
     */
    private List<FileItem> mFileList = new ArrayList<>();
    private FileSelectionAdapter mAdapter;
    // 文件类型：0本地目录，1图片，2视频，3音频，4文档，6PDF，7文件夹
    private int mCurrentFileType = 1;
    /**
     * One flag shared by all tabs; switchFileType does not reset it, so toggleSelectAll flips
     * whatever value the last tab left.
     */
    private boolean mIsAllSelected = false;
    private String mCompressPath;
    private String mCompressFormat = "zip";
    /**
     * Folders to return to: navigateToDirectory pushes the folder being left and
     * goToParentDirectory pops it; switchFileType(0) clears it.
     */
    private Stack<String> mPathHistory = new Stack<>();
    private String mCurrentBrowsePath;
    /**
     * The selection, keyed by absolute file path. It is kept across tab switches and folder moves,
     * it is what gets compressed and counted, and a path picked twice takes a single slot.
     */
    private Map<String, FileItem> mSelectedFileMap = new HashMap<>();
    private TextView mSavePathTextView; // 保存对弹窗中路径显示TextView的引用
    
    /**
     * The starting tab comes from the file_type extra, default 1 (images), and is read before the
     * permission check because initializeApp uses mCurrentFileType. Without access, no views are
     * bound until a permission callback calls initializeApp or the activity finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_selection);
        
        // 获取默认文件类型
        if (getIntent() != null) {
            if (getIntent().hasExtra("file_type")) {
                mCurrentFileType = getIntent().getIntExtra("file_type", 1);
            }
        }
        
        // 检查并请求存储权限
        if (checkAndRequestPermissions()) {
            initializeApp();
        }
    }
    
    /**
     * Order matters here: initView binds the widgets every later step touches, and initAdapter
     * must run before loadFiles because each load calls mAdapter. It can run from onCreate,
     * onRequestPermissionsResult or onActivityResult.
     */
    private void initializeApp() {
        initView();
        
        // 检查是否为单一文件类型模式
        boolean isSingleTypeMode = getIntent() != null && getIntent().getBooleanExtra("single_type_mode", false);
        // With single_type_mode set, only the tab matching the starting type stays visible, so the
        // user cannot switch categories.
        if (isSingleTypeMode) {
            setupSingleTypeMode(mCurrentFileType);
        }
        
        setListeners();
        initAdapter();
        initFormatSpinner();
        
        // 根据初始文件类型设置UI状态
        loadFiles(mCurrentFileType);
        
        // 选中对应的标签
        updateTabsUI(getTabForFileType(mCurrentFileType));
        
        // 根据类型决定是否仅显示缩略图
        if (mCurrentFileType == 1 || mCurrentFileType == 2) {
            // Images and video use thumbnail tiles; for video the adapter is also told to load
            // video thumbnails. These flags are set after the first load has already passed the
            // data to the adapter.
            mAdapter.setShowThumbnailOnly(true);
            // 如果是视频类型，设置加载视频缩略图
            if (mCurrentFileType == 2) {
                mAdapter.setLoadVideoThumbnail(true);
            }
        } else {
            mAdapter.setShowThumbnailOnly(false);
        }
        
        // 初始化当前路径
        mCurrentBrowsePath = Environment.getExternalStorageDirectory().getPath();
        // Browsing starts at the storage root. A starting type of 0 makes loadFiles take its
        // default branch (Download, Documents, DCIM); a folder listing only comes from
        // switchFileType(0) or navigation.
        updatePathDisplay();
    }
    
    /**
     * Returns true only when access is already held. A false return means a dialog is open, and
     * the app either continues later through a permission callback or finishes. Android 11 and up
     * need all-files access, checked with isExternalStorageManager; older versions need both the
     * read and the write runtime permissions.
     */
    private boolean checkAndRequestPermissions() {
        // Android 11及以上版本需要特殊处理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // 检查是否有所有文件访问权限
            if (!Environment.isExternalStorageManager()) {
                // 显示权限说明对话框
                showExplanationDialog(
                    "需要存储权限", 
                    "压缩/解压功能需要访问您的文件，请在接下来的界面中授予该应用\"所有文件访问权限\"", 
                    REQUEST_MANAGE_STORAGE
                );
                return false;
            }
            return true;
        } else {
            // Android 10及以下版本使用传统权限请求
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showExplanationDialog(
                    "需要存储权限", 
                    "压缩/解压功能需要访问您的文件，请授予存储权限", 
                    REQUEST_PERMISSION_STORAGE
                );
                return false;
            }
            return true;
        }
    }
    
    /**
     * The dialog cannot be cancelled, so the user must choose: confirming starts the request for
     * requestCode, and cancelling closes the activity because nothing works without storage
     * access.
     */
    private void showExplanationDialog(String title, String message, final int requestCode) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定", (dialog, which) -> requestPermission(requestCode))
            .setNegativeButton("取消", (dialog, which) -> {
                ToastUtils.showShort("未获得必要权限，应用无法正常工作");
                finish();
            })
            .setCancelable(false)
            .show();
    }
    
    /**
     * Maps the code to the right mechanism. REQUEST_MANAGE_STORAGE opens a settings activity whose
     * result arrives in onActivityResult; REQUEST_PERMISSION_STORAGE opens the runtime dialog
     * whose result arrives in onRequestPermissionsResult.
     */
    private void requestPermission(int requestCode) {
        if (requestCode == REQUEST_MANAGE_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The per-app settings page is tried first with a package: URI; if starting it throws,
            // the general all-files-access list opens under the same request code.
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
            } catch (Exception e) {
                // 如果特定页面无法打开，使用通用设置页面
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE);
            }
        } else if (requestCode == REQUEST_PERMISSION_STORAGE) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_PERMISSION_STORAGE
            );
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the first result, the read permission, decides whether to continue; the write
        // result is not checked.
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            // 检查第一项权限是否已授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeApp();
            } else {
                // initializeApp never ran in this path, so the activity is closed instead of being
                // left without views bound.
                ToastUtils.showShort("未获得必要权限，应用无法正常工作");
                finish();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The result code is ignored for the settings screen; access is checked again directly.
        if (requestCode == REQUEST_MANAGE_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 重新检查权限
            if (Environment.isExternalStorageManager()) {
                // 权限已授予，初始化应用
                initializeApp();
            } else {
                // 权限仍未授予
                ToastUtils.showShort("未获得必要权限，应用无法正常工作");
                finish();
            }
        } else if (requestCode == REQUEST_CODE_DIRECTORY && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // If fromTreeUri gives null, the previous save path and label stay unchanged.
                    DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                    if (documentFile != null) {
                        String path = getPathFromUri(uri);
                        if (path != null) {
                            mCompressPath = path;
                        } else {
                            mCompressPath = uri.toString();
                        }
                        // 更新UI显示
                        mTvCompressPath.setText(mCompressPath);
                    }
                }
            }
        } else if (requestCode == REQUEST_SELECT_SAVE_DIRECTORY && resultCode == RESULT_OK) {
            // 处理保存目录选择结果
            if (data != null && mSavePathTextView != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // 显示所选目录的URI
                    String path = uri.toString();
                    mSavePathTextView.setText(path);
                    mSavePathTextView.setSelected(true);
                    
                    // 尝试获取实际目录名称
                    try {
                        // The name lookup only drives the toast; a failure is logged, and the
                        // chosen URI stays in the view.
                        DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                        if (documentFile != null) {
                            String dirName = documentFile.getName();
                            if (dirName != null && !dirName.isEmpty()) {
                                Toast.makeText(this, "已选择目录: " + dirName, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "已选择目录", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("FileSelection", "获取目录名称时出错", e);
                    }
                }
            }
        }
    }

    /**
     * Binds the widgets and sets the default save path, <storage root>/zip/pack. compressFiles
     * creates that folder with mkdirs if it does not exist.
     */
    private void initView() {
        mIvBack = findViewById(R.id.iv_back);
        mBtnDone = findViewById(R.id.btn_done);
        mTvTypeImage = findViewById(R.id.tv_type_image);
        mTvTypeVideo = findViewById(R.id.tv_type_video);
        mTvTypeLocal = findViewById(R.id.tv_type_local);
        mTvTypeDocument = findViewById(R.id.tv_type_document);
        mTvTypeAudio = findViewById(R.id.tv_type_audio);
        mTvSelectAll = findViewById(R.id.tv_select_all);
        mTvSelectedCount = findViewById(R.id.tv_selected_count);
        mRvFiles = findViewById(R.id.rv_files);
        mTvCompressPath = findViewById(R.id.tv_compress_path);
        mBtnSelectPath = findViewById(R.id.btn_select_path);
        mEtCompressFilename = findViewById(R.id.et_compress_filename);
        mSpinnerFormat = findViewById(R.id.spinner_format);
        mTvCurrentPath = findViewById(R.id.tv_current_path);
        mRlFilePath = findViewById(R.id.rl_file_path);
        mLlEmptyView = findViewById(R.id.ll_empty_view);
        mTvEmptyMessage = findViewById(R.id.tv_empty_message);


        // 设置默认压缩路径
        mCompressPath = Environment.getExternalStorageDirectory().getPath() + "/zip/pack";
        mTvCompressPath.setText(mCompressPath);

        // 确保路径显示初始为GONE状态
        mRlFilePath.setVisibility(View.GONE);
    }
    
    /**
     * Most views share the activity as their listener and are sorted out in onClick by id.
     */
    private void setListeners() {
        mIvBack.setOnClickListener(this);
        mBtnDone.setOnClickListener(this);
        mTvTypeImage.setOnClickListener(this);
        mTvTypeVideo.setOnClickListener(this);
        mTvTypeLocal.setOnClickListener(this);
        mTvTypeDocument.setOnClickListener(this);
        mTvTypeAudio.setOnClickListener(this);
        mTvSelectAll.setOnClickListener(this);

        mBtnSelectPath.setOnClickListener(this);
        // Tapping the path row moves up one folder, or back to the images tab once the history is
        // empty.
        mRlFilePath.setOnClickListener(this);
        
        // 添加选择输出路径按钮的点击监听器
        mBtnSelectPath.setOnClickListener(v -> openDirectoryChooser());
    }
    
    private void initAdapter() {
        // The layout manager is set before the adapter is attached, so the first bind already uses
        // a grid or a list that matches the starting type.
        mAdapter = new FileSelectionAdapter(this);
        
        // 初始化时根据当前文件类型设置正确的LayoutManager
        updateLayoutManagerForType(mCurrentFileType);
        
        mRvFiles.setAdapter(mAdapter);
        
        // 设置适配器的点击监听器
        mAdapter.setOnItemClickListener(new FileSelectionAdapter.OnItemClickListener() {
            // A tap on a folder navigates only while the local tab is active; any other tap
            // toggles selection. handleItemSelection updates both the item flag and
            // mSelectedFileMap before the row is redrawn.
            @Override
            public void onItemClick(FileItem item, int position) {
                // 区分文件夹和文件
                if (mCurrentFileType == 0 && item.getFile().isDirectory()) {
                    // 如果是文件夹，进入文件夹
                    navigateToDirectory(item.getFilePath());
                } else {
                    // 普通文件项 - 切换选择状态并更新UI
                    toggleItemSelection(item);
                    
                    mAdapter.notifyItemChanged(position); // 更新对应项的视图
                    updateSelectionStatus();
                }
            }
            
            // The checkbox passes its new state directly rather than toggling, so a repeated
            // callback with the same state leaves the map unchanged.
            @Override
            public void onCheckBoxClick(FileItem item, int position, boolean isChecked) {
                // 处理复选框点击事件
                handleItemSelection(item, isChecked);
                updateSelectionStatus();
            }
        });
        
        // 设置选择状态变化监听
        mAdapter.setOnSelectionChangeListener(selectedCount -> {
            // The count supplied by the adapter is ignored; updateSelectionStatus reads
            // mSelectedFileMap, which spans every tab.
            updateSelectionStatus();
        });
    }
    
    // 初始化格式选择下拉框
    private void initFormatSpinner() {
        // 创建适配器
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, 
                R.array.compress_formats, 
                android.R.layout.simple_spinner_item
        );
        
        // 设置下拉视图样式
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // 设置适配器
        mSpinnerFormat.setAdapter(adapter);
        
        // 设置选择监听器
        mSpinnerFormat.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                String format = parent.getItemAtPosition(position).toString();
                // 目前只支持ZIP格式，此处仅保存用户选择
                mCompressFormat = format;
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // 不做任何操作
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back climbs one folder while browsing locally with history, and otherwise closes the
        // activity.
        if (id == R.id.iv_back) {
            // 检查是否在文件夹导航模式
            if (mCurrentFileType == 0 && !mPathHistory.isEmpty()) {
                goToParentDirectory();
            } else {
                finish();
            }
        } else if (id == R.id.tv_type_image) {
            // Each tab first loads through switchFileType and then is highlighted by updateTabsUI;
            // type 6 has no tab button of its own.
            switchFileType(1);
            updateTabsUI(mTvTypeImage);
        } else if (id == R.id.tv_type_video) {
            switchFileType(2);
            updateTabsUI(mTvTypeVideo);
        } else if (id == R.id.tv_type_local) {
            // 切换到本地目录模式
            switchFileType(0);
            updateTabsUI(mTvTypeLocal);
        } else if (id == R.id.tv_type_document) {
            switchFileType(4);
            updateTabsUI(mTvTypeDocument);
        } else if (id == R.id.tv_type_audio) {
            switchFileType(3);
            updateTabsUI(mTvTypeAudio);
        } else if (id == R.id.tv_select_all) {
            toggleSelectAll();
        } else if (id == R.id.btn_done) {
            // 获取选中的文件
            List<File> selectedFiles = getSelectedFiles();
            // getSelectedFiles reads mSelectedFileMap, so files picked on other tabs or in other
            // folders are packed too, not only the visible ones.
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "请选择要压缩的文件", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // 获取压缩文件名
                String zipFileName = mEtCompressFilename.getText().toString().trim();
                // A blank name becomes compressed_ followed by the current time in milliseconds,
                // and then gets the .zip suffix below.
                if (zipFileName.isEmpty()) {
                    zipFileName = "compressed_" + System.currentTimeMillis();
                }
                // The suffix check ignores case: "Backup.ZIP" is kept as it is, while "notes"
                // becomes "notes.zip".
                if (!zipFileName.toLowerCase().endsWith(".zip")) {
                    zipFileName += ".zip";
                }

                // 获取保存路径
                String savePath = mCompressPath;
                // Falls back to the public Download folder when no save path is set.
                if (savePath == null || savePath.isEmpty()) {
                    savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                }

                // 检查是否是内容URI
                if (savePath.startsWith("content://")) {
                    compressFilesWithContentUri(selectedFiles, savePath, zipFileName);
                } else {
                    compressFiles(selectedFiles, savePath, zipFileName);
                }
            }
        } else if (id == R.id.btn_select_path) {
            openDirectoryChooser();
        } else if (id == R.id.rl_file_path) {
            // 当点击路径区域时返回上一级目录
            goToParentDirectory();
        }
    }

    
    /**
     * 导航到指定目录
     */
    private void navigateToDirectory(String directoryPath) {
        // 将当前路径加入历史堆栈
        mPathHistory.push(mCurrentBrowsePath);
        
        // 更新当前浏览路径
        mCurrentBrowsePath = directoryPath;
        
        // 更新路径显示
        updatePathDisplay();
        
        // 加载目录内容
        loadDirectoryFiles(mCurrentBrowsePath);
    }
    
    /**
     * 返回上一级目录
     */
    private void goToParentDirectory() {
        // Each pop restores the folder that navigateToDirectory left, so the user goes back one
        // step at a time. For example, root → Download → Download/zips needs two pops to reach
        // root. With empty history it leaves browsing and switches to the images tab.
        if (!mPathHistory.isEmpty()) {
            // 从历史堆栈中获取上一级路径
            mCurrentBrowsePath = mPathHistory.pop();
            
            // 更新路径显示
            updatePathDisplay();
            
            // 加载目录内容
            loadDirectoryFiles(mCurrentBrowsePath);
        } else {
            // 如果历史堆栈为空，切换到图片模式
            switchFileType(1);
            updateTabsUI(mTvTypeImage);
        }
    }
    
    /**
     * 更新路径显示
     */
    private void updatePathDisplay() {
        mTvCurrentPath.setText(mCurrentBrowsePath);
    }
    
    // 打开目录选择器
    private void openDirectoryChooser() {
        // The system tree picker is wrapped in a chooser; onActivityResult handles the result
        // under REQUEST_CODE_DIRECTORY.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(Intent.createChooser(intent, "选择压缩文件保存目录"), REQUEST_CODE_DIRECTORY);
    }
    
    // 获取用户友好的路径
    private String getPathFromUri(Uri uri) {
        // Maps a picked URI to a filesystem path. Writable content trees are matched by pattern:
        // primary-volume paths map onto the storage root, paths containing "downloads" onto the
        // public Download folder, and other tree ids onto /storage/<volume>. A non-writable or
        // unmatched content URI comes back as its own string. file: URIs give their path, and
        // other schemes or an exception fall back to the Download folder.
        try {
            // 检查是否是内容URI
            if ("content".equals(uri.getScheme())) {
                // 检查是否有写权限
                DocumentFile documentFile = DocumentFile.fromTreeUri(this, uri);
                // canWrite decides whether mapping is tried at all: a tree the app cannot write
                // stays as a URI string and is later written through DocumentFile.
                if (documentFile != null && documentFile.canWrite()) {
                    // 尝试获取路径
                    String path = uri.getPath();
                    if (path != null) {
                        // 移除前缀，获取相对路径
                        if (path.contains("primary:")) {
                            // An example mapping: a tree URI whose decoded path is
                            // "/tree/primary:Download/zips" becomes "<external storage
                            // root>/Download/zips". A tree at the bare storage root gives an empty
                            // relative path, so the storage root itself.
                            String relativePath = path.split("primary:", 2)[1];
                            // 转换为实际路径
                            String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                            return externalStoragePath + "/" + relativePath;
                        } else if (path.contains("downloads")) {
                            // 对于下载目录的特殊处理
                            return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                        } else if (path.startsWith("/tree/")) {
                            // 处理常见的tree路径
                            String treePath = path.replace("/tree/", "");
                            // A removable volume is mounted at "/storage/<volume>", so
                            // "/tree/<volume>:Music" maps to "/storage/<volume>/Music".
                            if (treePath.contains(":")) {
                                // Splitting with a limit of 2 keeps any further colons inside the
                                // folder part instead of dropping them.
                                String[] parts = treePath.split(":", 2);
                                return "/storage/" + parts[0] + "/" + parts[1];
                            }
                            // A tree id without a colon is treated as a path relative to the
                            // storage root.
                            return android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + treePath;
                        }
                    }
                }
                // 如果无法直接转换为路径，返回URI字符串
                return uri.toString();
            } else if ("file".equals(uri.getScheme())) {
                // 如果是文件URI，直接返回路径
                return uri.getPath();
            }
        } catch (Exception e) {
            Log.e("FileSelection", "获取路径时出错: " + e.getMessage(), e);
        }
        // Reached for schemes other than content and file, and after any exception in the mapping
        // above.
        return android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }
    
    /**
     * Resets all five tabs to no background and black text, then highlights the given one. The
     * path row is shown only for the local tab. The caller does the loading, usually through
     * switchFileType first.
     */
    private void updateTabsUI(TextView selectedTab) {
        // 重置所有标签
        mTvTypeImage.setBackgroundResource(0);
        mTvTypeVideo.setBackgroundResource(0);
        mTvTypeLocal.setBackgroundResource(0);
        mTvTypeDocument.setBackgroundResource(0);
        mTvTypeAudio.setBackgroundResource(0);
        
        mTvTypeImage.setTextColor(getResources().getColor(android.R.color.black));
        mTvTypeVideo.setTextColor(getResources().getColor(android.R.color.black));
        mTvTypeLocal.setTextColor(getResources().getColor(android.R.color.black));
        mTvTypeDocument.setTextColor(getResources().getColor(android.R.color.black));
        mTvTypeAudio.setTextColor(getResources().getColor(android.R.color.black));
        
        // 设置选中状态
        selectedTab.setBackgroundResource(android.R.color.holo_blue_light);
        selectedTab.setTextColor(getResources().getColor(android.R.color.white));
        
        // 控制路径显示
        if (selectedTab == mTvTypeLocal) {
            mRlFilePath.setVisibility(View.VISIBLE);
            // 更新路径显示
            updatePathDisplay();
        } else {
            mRlFilePath.setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets the type, picks the layout, then loads. Media tabs query the media store, the local tab
     * restarts at the storage root with empty history, and other types go through loadFiles.
     * Selections are not touched, so they carry over between tabs.
     */
    private void switchFileType(int fileType) {
        mCurrentFileType = fileType;
        
        // 根据文件类型更新LayoutManager
        updateLayoutManagerForType(fileType);
        
        // 设置布局变化
        if (fileType == 1) {
            mAdapter.setShowThumbnailOnly(true);
            mAdapter.setLoadVideoThumbnail(false);
            loadFiles(fileType);
            // The grid set here replaces the one updateLayoutManagerForType already created,
            // keeping the same 4 columns.
            mRvFiles.setLayoutManager(new GridLayoutManager(this, 4));
        } else if (fileType == 2) {
            mAdapter.setShowThumbnailOnly(true);
            mAdapter.setLoadVideoThumbnail(true);
            loadFiles(fileType);
            mRvFiles.setLayoutManager(new GridLayoutManager(this, 4));
        } else if (fileType == 0) {
            // 特殊处理本地目录模式
            // 确保总是从主目录开始浏览
            mCurrentBrowsePath = Environment.getExternalStorageDirectory().getPath();
            // Opening the local tab always starts from the root, so a folder left earlier is not
            // restored.
            mPathHistory.clear(); // 清除历史路径
            updatePathDisplay(); // 更新路径显示
            
            mAdapter.setShowThumbnailOnly(false);
            mAdapter.setLoadVideoThumbnail(false);
            // 加载目录文件
            loadDirectoryFiles(mCurrentBrowsePath);
        } else {
            mAdapter.setShowThumbnailOnly(false);
            mAdapter.setLoadVideoThumbnail(false);
            loadFiles(fileType);
        }
    }
    
    /**
     * Type codes map to sources: 1 images, 2 video and 3 audio come from media-store tables, 4
     * from a fixed set of document MIME types, 6 from PDFs only, and anything else from the top
     * level of Download, Documents and DCIM. Selection marks are restored before setData, so rows
     * are bound already checked.
     */
    private void loadFiles(int fileType) {
        // 清除之前的文件列表
        mFileList.clear();
        
        // 根据类型加载不同类型的文件
        switch (fileType) {
            case 1:
                // 加载图片文件
                loadMediaFiles(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileType);
                break;
            case 2:
                // 加载视频文件
                loadMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileType);
                break;
            case 4:
                // 加载文档文件
                loadDocumentFiles();
                break;
            case 3:
                // 加载音频文件
                loadMediaFiles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, fileType);
                break;
            case 6:
                // 加载PDF文件
                loadPdfFiles();
                break;
            // Type 0 also reaches this branch, so a load through loadFiles never lists a browsed
            // folder; folder listings come from loadDirectoryFiles.
            default:
                // 加载常用目录中的文件
                loadAllFiles();
                break;
        }
        
        // 恢复已选择的文件状态
        restoreSelectionState();
        
        // 更新适配器数据
        mAdapter.setData(mFileList);
        
        // 更新UI显示
        updateSelectionStatus();
        
        // 检查是否需要显示空视图
        checkEmptyState(fileType);
    }
    
    // 检查并显示/隐藏空视图
    private void checkEmptyState(int fileType) {
        // Swaps the list for the empty view when nothing was found; the message depends on the
        // type, with a generic one for 0 and unknown codes.
        if (mFileList.isEmpty()) {
            // 显示空视图，隐藏RecyclerView
            mRvFiles.setVisibility(View.GONE);
            mLlEmptyView.setVisibility(View.VISIBLE);
            
            // 根据文件类型设置不同的提示消息
            switch (fileType) {
                case 1:
                    mTvEmptyMessage.setText("暂无图片文件");
                    break;
                case 2:
                    mTvEmptyMessage.setText("暂无视频文件");
                    break;
                case 4:
                    mTvEmptyMessage.setText("暂无文档文件");
                    break;
                case 3:
                    mTvEmptyMessage.setText("暂无音频文件");
                    break;
                case 6:
                    mTvEmptyMessage.setText("暂无PDF文件");
                    break;
                default:
                    mTvEmptyMessage.setText("暂无文件");
                    break;
            }
        } else {
            // 显示RecyclerView，隐藏空视图
            mRvFiles.setVisibility(View.VISIBLE);
            mLlEmptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * 恢复已选择文件的状态
     */
    private void restoreSelectionState() {
        // Matches by path, so a FileItem rebuilt on reload is marked again if its path was picked
        // earlier. It only ever sets flags to true; items not in the map keep the state a new
        // FileItem starts with.
        for (FileItem item : mFileList) {
            String filePath = item.getFilePath();
            if (mSelectedFileMap.containsKey(filePath)) {
                // 如果文件在已选择列表中，标记为已选择
                item.setSelected(true);
            }
        }
    }
    
    /**
     * 加载指定目录下的文件和文件夹
     * @param directoryPath 目录路径
     */
    private void loadDirectoryFiles(String directoryPath) {
        // Lists one folder level, folders first, and puts the adapter into directory mode. A
        // missing path, a path that is not a folder, or a null listing all show as an empty
        // folder.
        mFileList.clear();
        
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            // listFiles returns null for a folder that cannot be read; nothing is added then.
            if (files != null) {
                // 先放文件夹，再放文件
                List<File> fileList = new ArrayList<>(Arrays.asList(files));
                
                // 排序：先文件夹，后文件，同类型按名称排序
                Collections.sort(fileList, new Comparator<File>() {
                    // Folders sort before files, and names within each group compare ignoring
                    // case. Example: b.txt, Music/, a.txt, docs/ sort to docs/, Music/, a.txt,
                    // b.txt.
                    @Override
                    public int compare(File f1, File f2) {
                        if (f1.isDirectory() && !f2.isDirectory()) {
                            return -1;
                        } else if (!f1.isDirectory() && f2.isDirectory()) {
                            return 1;
                        }
                        return f1.getName().compareToIgnoreCase(f2.getName());
                    }
                });
                
                for (File file : fileList) {
                    FileItem fileItem = new FileItem(file);
                    
                    // 设置正确的文件类型
                    if (file.isDirectory()) {
                        // Type 7 and the "directory" MIME value mark folders for the adapter;
                        // onItemClick decides navigation by calling isDirectory on the file
                        // itself.
                        fileItem.setFileType(7);
                        fileItem.setMimeType("directory");
                    } else {
                        // Files get their type from FileTypeUtils by name, so one folder can mix
                        // types.
                        int fileType = com.jalbedor.utils.FileTypeUtils.getFileType(file.getName());
                        fileItem.setFileType(fileType);
                    }   
                    
                    mFileList.add(fileItem);
                }
            }
        }
        
        // 恢复已选择的文件状态
        restoreSelectionState();
        
        // 设置适配器为目录浏览模式
        mAdapter.setDirectoryBrowseMode(true);
        
        // 更新适配器数据
        mAdapter.setData(mFileList);
        
        // 更新UI状态
        updateSelectionStatus();
        
        // 检查是否需要显示空视图
        if (mFileList.isEmpty()) {
            mRvFiles.setVisibility(View.GONE);
            mLlEmptyView.setVisibility(View.VISIBLE);
            // The same message covers a folder that is empty and one that could not be read.
            mTvEmptyMessage.setText("当前文件夹为空");
        } else {
            mRvFiles.setVisibility(View.VISIBLE);
            mLlEmptyView.setVisibility(View.GONE);
        }
    }
    
    // 媒体文件加载方法（适用于图片、音频、视频）
    private void loadMediaFiles(android.net.Uri contentUri, int fileType) {
        // Shared by images, video and audio. Only the DATA column (the absolute path) is read, and
        // rows whose file no longer exists on disk are skipped. Rows come newest first by
        // DATE_ADDED and are appended to mFileList, which loadFiles has already cleared.
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE
        };
        
        // 按日期降序排序
        String sortOrder = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        
        Cursor cursor = getContentResolver().query(
                contentUri,
                projection,
                null,
                null,
                sortOrder
        );
        
        if (cursor != null) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                File file = new File(path);
                
                // A row can remain in the media index after its file is gone; checking exists
                // keeps such paths out of the list and out of a later archive.
                if (file.exists()) {
                    FileItem item = new FileItem(file);
                    item.setFileType(fileType);
                    mFileList.add(item);
                }
            }
            cursor.close();
        }
        
        // 加载完媒体文件后，关闭目录浏览模式
        mAdapter.setDirectoryBrowseMode(false);
    }

    // 文档文件加载方法
    private void loadDocumentFiles() {
        // 查询文档类型文件
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE
        };
        
        // 只查询MIME类型为文档的文件
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?, ?, ?, ?, ?, ?)";
        // The six ? placeholders in the selection match these six values one to one; adding a MIME
        // type means adding both a placeholder and a value.
        String[] selectionArgs = {
                "application/pdf",
                "application/msword", // .doc
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
                "application/vnd.ms-excel", // .xls
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
                "text/plain" // .txt
        };
        
        // Queries the whole external files table, newest first. Every hit is typed 4 whichever
        // MIME type matched, so PDFs found here are typed as documents, not as 6.
        Cursor cursor = getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                selectionArgs,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        );
        
        if (cursor != null) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                File file = new File(path);
                
                if (file.exists()) {
                    FileItem item = new FileItem(file);
                    item.setFileType(4);
                    mFileList.add(item);
                }
            }
            cursor.close();
        }
        
        // 加载完文档文件后，关闭目录浏览模式
        mAdapter.setDirectoryBrowseMode(false);
    }

    // PDF文件专用加载方法
    private void loadPdfFiles() {
        // 查询PDF文件
        String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE
        };
        
        // 只查询PDF文件
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
        // Same query shape as loadDocumentFiles, narrowed to a single MIME type, with results
        // typed 6.
        String[] selectionArgs = {"application/pdf"};
        
        Cursor cursor = getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                selectionArgs,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
        );
        
        if (cursor != null) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                File file = new File(path);
                
                if (file.exists()) {
                    FileItem item = new FileItem(file);
                    item.setFileType(6);
                    mFileList.add(item);
                }
            }
            cursor.close();
        }
        
        // 加载完PDF文件后，关闭目录浏览模式
        mAdapter.setDirectoryBrowseMode(false);
    }


    // 加载下载、文档和相机目录中的文件
    private void loadAllFiles() {
        // 获取外部存储目录
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only the top level of each folder is scanned; files inside their subfolders are not
        // listed.
        File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        
        // 扫描下载目录
        addFilesFromDirectory(downloadDir);
        
        // 扫描文档目录
        addFilesFromDirectory(documentsDir);
        
        // 扫描相机目录
        addFilesFromDirectory(dcimDir);
        
        // 加载完所有文件后，关闭目录浏览模式
        mAdapter.setDirectoryBrowseMode(false);
    }
    
    /**
     * 从指定目录添加文件到列表
     */
    private void addFilesFromDirectory(File directory) {
        // Skips subfolders and zero-length files. A missing folder or a null listing adds nothing,
        // so one absent folder does not affect the other two.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.length() > 0) {
                        FileItem fileItem = new FileItem(file);
                        fileItem.setFileType(com.jalbedor.utils.FileTypeUtils.getFileType(file.getName()));
                        mFileList.add(fileItem);
                    }
                }
            }
        }
    }

    
    /**
     * Select-all adds every visible item to mSelectedFileMap; cancelling removes only the visible
     * items and leaves picks from other tabs or folders. In folder mode the visible items include
     * subfolders, which addFileToZip later packs recursively.
     */
    private void toggleSelectAll() {
        // 切换全选状态
        mIsAllSelected = !mIsAllSelected;
        
        // 更新所有文件的选择状态
        if (mIsAllSelected) {
            // 全选：将所有文件添加到已选列表
            for (FileItem item : mFileList) {
                handleItemSelection(item, true);
            }
        } else {
            // 取消全选：从已选列表中移除当前列表的文件
            for (FileItem item : mFileList) {
                handleItemSelection(item, false);
            }
        }
        
        // 通知适配器刷新UI
        mAdapter.selectAll(mIsAllSelected);
        
        // 更新按钮文字
        mTvSelectAll.setText(mIsAllSelected ? "取消全选" : "全选");
        
        // 更新选择状态显示
        updateSelectionStatus();
    }
    
    /**
     * The count is the whole map, for example 3 images plus 2 videos shows 5 even while only the
     * video tab is visible.
     */
    private void updateSelectionStatus() {
        int selectedCount = mSelectedFileMap.size();
        
        // 更新已选文件数量显示
        mTvSelectedCount.setText("已选择 " + selectedCount + " 个文件");
    }
    
    /**
     * A dialog flow for compressing: the user edits a suggested name, keeps the Download folder or
     * picks another, and the choice is sent on the same way onClick does.
     */
    private void compressSelectedFiles() {
        // 创建自定义对话框
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_compress_layout);
        
        // 设置对话框宽度为屏幕宽度的90%
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            // The width is 90% of the screen width in pixels, truncated to an int; for example,
            // 1080 px gives 972.
            layoutParams.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        
        // 获取对话框中的视图
        final EditText fileNameEdit = dialog.findViewById(R.id.et_file_name);
        final TextView savePathView = dialog.findViewById(R.id.tv_save_path);
        final TextView customPathView = dialog.findViewById(R.id.tv_custom_path);
        final Button compressButton = dialog.findViewById(R.id.btn_compress);
        final ImageView closeButton = dialog.findViewById(R.id.iv_close);
        
        // 设置默认文件名
        fileNameEdit.setText("compressed_" + System.currentTimeMillis() + ".zip");
        
        // 设置默认保存路径
        savePathView.setText(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        
        // 设置自定义路径点击事件
        customPathView.setOnClickListener(v -> {
            // 打开系统文件夹选择器
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_SELECT_SAVE_DIRECTORY);
            mSavePathTextView = savePathView; // 保存引用以在回调中使用
        });
        
        // 关闭按钮点击事件
        closeButton.setOnClickListener(v -> dialog.dismiss());
        
        // 确认压缩按钮点击事件
        compressButton.setOnClickListener(v -> {
            // 获取文件名和路径
            String fileName = fileNameEdit.getText().toString().trim();
            String savePath = savePathView.getText().toString().trim();
            
            // 验证输入
            if (fileName.isEmpty()) {
                Toast.makeText(this, "请输入文件名", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 确保有.zip后缀
            if (!fileName.toLowerCase().endsWith(".zip")) {
                fileName += ".zip";
            }
            
            // The dialog closes before the empty-selection check, so that case ends with only a
            // toast.
            dialog.dismiss();
            
            // 获取选中的文件列表
            List<File> selectedFiles = getSelectedFiles();
            
            if (selectedFiles.isEmpty()) {
                Toast.makeText(this, "请选择要压缩的文件", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 检查是否是内容URI
            if (savePath.startsWith("content://")) {
                // 对于内容URI，需要特殊处理
                compressFilesWithContentUri(selectedFiles, savePath, fileName);
            } else {
                // 执行压缩
                compressFiles(selectedFiles, savePath, fileName);
            }
        });
        
        // 显示对话框
        dialog.show();
    }
    
    /**
     * 使用内容URI压缩文件
     */
    private void compressFilesWithContentUri(List<File> files, String contentUriPath, String fileName) {
        // 显示进度对话框
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // Writes the archive through the Storage Access Framework. It creates an application/zip
        // document inside the picked tree, opens its stream through the content resolver, and
        // fills it on a worker thread. The progress dialog cannot be cancelled, so it stays until
        // the worker posts the result. No compress record is saved in this path.
        progressDialog.setTitle("压缩文件");
        progressDialog.setMessage("正在压缩...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        new Thread(() -> {
            boolean success = false;
            Uri zipFileUri = null;
            
            try {
                // 解析内容URI
                Uri folderUri = Uri.parse(contentUriPath);
                DocumentFile pickedFolder = DocumentFile.fromTreeUri(this, folderUri);
                
                if (pickedFolder == null) {
                    throw new IOException("无法访问所选目录");
                }
                
                // 创建压缩文件
                DocumentFile zipFile = pickedFolder.createFile("application/zip", fileName);
                // A null result means the provider did not create the document, and the failure
                // path below runs with nothing to delete.
                if (zipFile == null) {
                    throw new IOException("无法创建压缩文件");
                }
                
                // Stored outside the inner try so the catch can delete a partly written document.
                zipFileUri = zipFile.getUri();
                
                // 打开文件输出流
                OutputStream outputStream = getContentResolver().openOutputStream(zipFileUri);
                if (outputStream == null) {
                    throw new IOException("无法打开输出流");
                }
                
                // Closing the ZipOutputStream writes the archive's central directory and closes
                // the content stream it wraps. success is set only after that close, so an error
                // while finishing still counts as a failure.
                try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
                    // A single 8 KB buffer is reused for every file, since entries are written one
                    // after another on this thread.
                    byte[] buffer = new byte[8192];
                
                    int totalFiles = files.size();
                    int processedFiles = 0;
                    // Tracks the top-level entry names of this archive so uniqueEntryName can
                    // number clashes.
                    Set<String> usedNames = new HashSet<>();
                
                    for (File file : files) {
                        // 更新进度
                        final int current = ++processedFiles;
                        // current is copied into a final local because the lambda runs later on
                        // the UI thread; for example, the third of five files shows (3/5) followed
                        // by its name.
                        runOnUiThread(() -> {
                            progressDialog.setMessage("正在压缩 (" + current + "/" + totalFiles + "): " + file.getName());
                        });
                    
                        // 添加文件到ZIP
                        addFileToZip(zipOut, file, uniqueEntryName(usedNames, file.getName()), buffer);
                    }
                }
                
                success = true;
                
            } catch (Exception e) {
                Log.e("Compress", "压缩文件时出错: " + e.getMessage(), e);
                
                // 如果创建了文件但失败了，尝试删除它
                if (zipFileUri != null) {
                    try {
                        // fromSingleUri addresses the created document itself, not the tree, so
                        // delete removes only the partial archive.
                        DocumentFile failedFile = DocumentFile.fromSingleUri(this, zipFileUri);
                        if (failedFile != null) {
                            failedFile.delete();
                        }
                    } catch (Exception ex) {
                        Log.e("Compress", "删除失败的压缩文件时出错", ex);
                    }
                }
            }
            
            final boolean finalSuccess = success;
            // All UI work, including dismissing the progress dialog, is posted back to the UI
            // thread; confirming the success dialog finishes the activity.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                
                if (finalSuccess) {
                    // 压缩成功，点击确定后关闭页面
                    new AlertDialog.Builder(this)
                        .setTitle("压缩完成")
                        .setMessage("文件已成功压缩")
                        .setPositiveButton("确定", (dialog, which) -> finish())
                        .setCancelable(false)
                        .show();
                } else {
                    Toast.makeText(this, "压缩失败，请检查存储权限或选择其他目录", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }
    
    /**
     * The filesystem writer: it creates the target folder if missing, writes
     * <savePath>/<fileName>, and deletes the partial file on failure. On success it records the
     * name, folder and size with ZipRecordManager before showing the full archive path.
     */
    private void compressFiles(List<File> files, String savePath, String fileName) {
        // 显示进度对话框
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("压缩文件");
        progressDialog.setMessage("正在压缩...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        new Thread(() -> {
            boolean success = false;
            File zipFile = null;
            
            try {
                // 创建保存目录
                File outputDir = new File(savePath);
                // mkdirs also creates missing parent folders, as with the default <storage
                // root>/zip/pack.
                if (!outputDir.exists()) {
                    if (!outputDir.mkdirs()) {
                        throw new IOException("无法创建保存目录");
                    }
                }
                
                // 创建ZIP文件
                zipFile = new File(outputDir, fileName);
                // FileOutputStream truncates an existing file of the same name, so an earlier
                // archive with that name is replaced.
                try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                    byte[] buffer = new byte[8192];
                
                    int totalFiles = files.size();
                    int processedFiles = 0;
                    Set<String> usedNames = new HashSet<>();
                
                    for (File file : files) {
                        // 更新进度
                        final int current = ++processedFiles;
                        runOnUiThread(() -> {
                            progressDialog.setMessage("正在压缩 (" + current + "/" + totalFiles + "): " + file.getName());
                        });
                    
                        // 添加文件到ZIP
                        addFileToZip(zipOut, file, uniqueEntryName(usedNames, file.getName()), buffer);
                    }
                }
                
                // Set only after try-with-resources has closed the stream, so the archive is
                // complete on disk when it is reported.
                success = true;
                
            } catch (Exception e) {
                Log.e("Compress", "压缩文件时出错: " + e.getMessage(), e);
                
                // 如果创建了文件但失败了，尝试删除它
                if (zipFile != null && zipFile.exists()) {
                    zipFile.delete();
                }
            }
            
            final boolean finalSuccess = success;
            // zipFile is copied into a final local for the UI lambda; it is non-null whenever
            // success is true.
            final File finalZipFile = zipFile;
            runOnUiThread(() -> {
                progressDialog.dismiss();
                
                if (finalSuccess) {
                    // 保存压缩记录
                    if (finalZipFile != null) {
                        // The size is read after the stream has closed, so it is the final archive
                        // length.
                        ZipRecordManager.getInstance(this).addCompressRecord(
                            fileName,
                            savePath,
                            finalZipFile.length(),
                            true
                        );
                    }
                    
                    // 压缩成功，点击确定后关闭页面
                    new AlertDialog.Builder(this)
                        .setTitle("压缩完成")
                        .setMessage("文件已成功压缩到：" + finalZipFile.getAbsolutePath())
                        .setPositiveButton("确定", (dialog, which) -> finish())
                        .setCancelable(false)
                        .show();
                } else {
                    Toast.makeText(this, "压缩失败，请检查存储权限或选择其他目录", Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }
    
    /**
     * 选中的文件或文件夹重名时，从第二个起依次改名为 "名称 (1).扩展名"、"名称 (2).扩展名"
     */
    private String uniqueEntryName(Set<String> usedNames, String name) {
        // Example: three picked files named a.txt become a.txt, a (1).txt and a (2).txt; a folder
        // named Photos picked twice gives Photos and Photos (1). A leading dot is not treated as
        // an extension, so .nomedia becomes .nomedia (1).
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String entryName = name;
        // Set.add returns false while the name is taken, so the loop tries higher numbers until
        // one is new. That name is recorded by the same call, and a candidate matching an earlier
        // pick is skipped as well.
        for (int i = 1; !usedNames.add(entryName); i++) {
            entryName = base + " (" + i + ")" + extension;
        }
        return entryName;
    }

    /**
     * 将文件添加到ZIP包
     */
    private void addFileToZip(ZipOutputStream zipOut, File file, String entryName, byte[] buffer) throws IOException {
        // Entry names are relative to the selected item's parent. A selected folder "Photos"
        // holding "a.jpg" yields entries "Photos/" and "Photos/a.jpg", while a selected loose file
        // becomes a root entry. Selected items of the same name from different folders get
        // numbered names from uniqueEntryName, so no entry is written twice.
        String relativePath = entryName;
        
        // Folders add an entry for themselves and then recurse into their children; files are
        // streamed into one entry each.
        if (file.isDirectory()) {
            // 处理文件夹
            File[] files = file.listFiles();
            
            // A trailing slash marks a directory entry in the ZIP format, and each child name is
            // appended after it.
            if (!relativePath.endsWith("/")) {
                relativePath += "/";
            }
            
            // The folder entry is written even when the folder is empty or unreadable, so empty
            // folders still appear in the archive.
            zipOut.putNextEntry(new ZipEntry(relativePath));
            zipOut.closeEntry();
            
            // A null listing adds no children, leaving only the folder's own entry.
            if (files != null) {
                for (File f : files) {
                    addFileToZip(zipOut, f, relativePath + f.getName(), buffer);
                }
            }
        } else {
            // 处理文件
            try (FileInputStream fis = new FileInputStream(file)) {
                ZipEntry zipEntry = new ZipEntry(relativePath);
                zipOut.putNextEntry(zipEntry);
                
                int length;
                // read returns -1 at end of file, which ends the loop; a zero-length file gives an
                // entry with no data.
                while ((length = fis.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, length);
                }
                
                // Each entry is closed before the next putNextEntry, which the ZipOutputStream
                // requires between entries.
                zipOut.closeEntry();
            }
        }
    }

    /**
     * The order follows HashMap iteration, not the order of selection. That order sets the entry
     * order in the archive and decides which of two same-named files keeps the name without a
     * number.
     */
    private List<File> getSelectedFiles() {
        List<File> selectedFiles = new ArrayList<>();
        for (FileItem item : mSelectedFileMap.values()) {
            selectedFiles.add(item.getFile());
        }
        return selectedFiles;
    }
    
    /**
     * Clears the whole map and the select-all flag, refreshes the labels and the done button
     * through updateMultiSelectUI, then rebinds every row.
     */
    private void exitMultiSelectMode() {
        mIsAllSelected = false;
        mSelectedFileMap.clear();
        updateMultiSelectUI();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Reloads the current folder when a browse path is set, and otherwise the list for the current
     * type.
     */
    private void refreshFileList() {
        // 刷新文件列表，保持当前导航路径
        if (mCurrentBrowsePath != null && !mCurrentBrowsePath.isEmpty()) {
            loadDirectoryFiles(mCurrentBrowsePath);
        } else {
            loadFiles(mCurrentFileType);
        }
    }
    
    /**
     * 根据文件类型更新RecyclerView的LayoutManager
     * @param fileType 文件类型
     */
    private void updateLayoutManagerForType(int fileType) {
        // Types 1 and 2 get a 4-column grid; every other type, folder browsing included, gets a
        // single-column list.
        if (fileType == 1 || fileType == 2) {
            // 图片和视频使用网格布局，4列显示
            mRvFiles.setLayoutManager(new GridLayoutManager(this, 4));
        } else {
            // 其他文件类型使用线性布局
            mRvFiles.setLayoutManager(new LinearLayoutManager(this));
        }
    }
    
    /**
     * 切换文件项的选择状态
     * @param fileItem 文件项
     */
    private void toggleItemSelection(FileItem fileItem) {
        // 切换选择状态
        boolean newSelectionState = !fileItem.isSelected();
        // Reads the item's own flag, so an item marked by restoreSelectionState toggles off on its
        // first tap.
        handleItemSelection(fileItem, newSelectionState);
    }
    
    /**
     * 处理文件项的选择状态变化
     * @param fileItem 文件项
     * @param selected 是否选中
     */
    private void handleItemSelection(FileItem fileItem, boolean selected) {
        // Keeps the item flag and mSelectedFileMap in step. Because the key is the path, selecting
        // a path already present replaces the stored FileItem with the newer one, and removing an
        // absent path does nothing.
        fileItem.setSelected(selected);
        String filePath = fileItem.getFilePath();
        
        if (selected) {
            // 添加到已选列表
            mSelectedFileMap.put(filePath, fileItem);
        } else {
            // 从已选列表中移除
            mSelectedFileMap.remove(filePath);
        }
    }
    
    /**
     * 根据文件类型获取对应的标签页TextView
     * @param fileType 文件类型
     * @return 对应的标签页TextView
     */
    private TextView getTabForFileType(int fileType) {
        // Type 6 (PDF) shares the document tab; 0 and any unknown code map to the local tab.
        switch (fileType) {
            case 1:
                return mTvTypeImage;
            case 2:
                return mTvTypeVideo;
            case 3:
                return mTvTypeAudio;
            case 4:
            case 6:
                return mTvTypeDocument;
            default:
                return mTvTypeLocal;
        }
    }
    
    /**
     * 单一类型模式：隐藏所有标签页，只显示对应文件类型的标签页
     * @param fileType 文件类型
     */
    private void setupSingleTypeMode(int fileType) {
        // 隐藏所有标签页
        mTvTypeImage.setVisibility(View.GONE);
        // Uses the same type-to-tab mapping as getTabForFileType, so the only visible tab is the
        // one updateTabsUI highlights.
        mTvTypeVideo.setVisibility(View.GONE);
        mTvTypeLocal.setVisibility(View.GONE);
        mTvTypeDocument.setVisibility(View.GONE);
        mTvTypeAudio.setVisibility(View.GONE);
        
        // 根据文件类型显示对应的标签页
        switch (fileType) {
            case 1:
                mTvTypeImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                mTvTypeVideo.setVisibility(View.VISIBLE);
                break;
            case 3:
                mTvTypeAudio.setVisibility(View.VISIBLE);
                break;
            case 4:
            case 6:
                mTvTypeDocument.setVisibility(View.VISIBLE);
                break;
            default:
                mTvTypeLocal.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    /**
     * 更新多选模式下的UI状态
     */
    private void updateMultiSelectUI() {
        // The done button is disabled and shown at half opacity while nothing is selected, and
        // restored to full opacity otherwise.
        updateSelectionStatus();
        
        if (mIsAllSelected) {
            mTvSelectAll.setText("取消全选");
        } else {
            mTvSelectAll.setText("全选");
        }
        
        // 根据是否有选中项来设置完成按钮状态
        if (mSelectedFileMap.isEmpty()) {
            mBtnDone.setEnabled(false);
            mBtnDone.setAlpha(0.5f);
        } else {
            mBtnDone.setEnabled(true);
            mBtnDone.setAlpha(1.0f);
        }
    }
}
