/*
 * Lists the files inside an archive whose path arrives as the "file_path" extra, and extracts it
 * on request. onCreate checks the path and the file and finishes early if either is missing. It
 * then builds the views and reads the entries on a background thread, passing the file entries to
 * ZipPreviewAdapter on the UI thread or showing an empty-state message. The extract button opens a
 * dialog with a default target under external storage. Extraction runs on another thread behind a
 * non-cancelable progress dialog, writes into a folder named after the archive, records the
 * outcome with ZipRecordManager and toasts the result.
 */
package com.jalbedor.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.adapter.ZipPreviewAdapter;
import com.jalbedor.utils.ZipRecordManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    
    private ImageView mIvBack;
    private TextView mTvTitle;
    private RecyclerView mRvContent;
    private LinearLayout mLlEmptyView;
    private ProgressBar mProgressBar;
    private TextView mTvEmptyText;
    private Button mBtnExtract;
    
    private ZipPreviewAdapter mAdapter;
    private String mZipFilePath;
    private File mZipFile;
    /**
     * Filled by the loader thread and read on the UI thread after runOnUiThread; it holds only
     * non-directory entries and is cleared at the start of each load.
     */
    private List<ZipEntry> mZipEntries = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zip_preview);
        
        // 获取压缩文件路径
        mZipFilePath = getIntent().getStringExtra("file_path");
        // The return stops onCreate, so no view setup or loading runs without a path.
        if (mZipFilePath == null) {
            Toast.makeText(this, "文件路径无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        mZipFile = new File(mZipFilePath);
        // A path that names a directory is rejected the same way as one that does not exist.
        if (!mZipFile.exists() || !mZipFile.isFile()) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // initViews assigns the fields the next two calls use; loadZipEntries immediately calls
        // showLoadingView, which touches those views.
        initViews();
        initListeners();
        loadZipEntries();
    }
    
    private void initViews() {
        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mRvContent = findViewById(R.id.rv_content);
        mLlEmptyView = findViewById(R.id.ll_empty_view);
        mProgressBar = findViewById(R.id.progress_bar);
        mTvEmptyText = findViewById(R.id.tv_empty_text);
        mBtnExtract = findViewById(R.id.btn_extract);
        
        mTvTitle.setText(mZipFile.getName());
        
        mRvContent.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ZipPreviewAdapter(this);
        mRvContent.setAdapter(mAdapter);
    }
    
    private void initListeners() {
        mIvBack.setOnClickListener(this);
        mBtnExtract.setOnClickListener(this);
    }
    
    private void loadZipEntries() {
        // The loading state is shown on the UI thread before the worker starts, so it appears at
        // once.
        showLoadingView();
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opening reads the archive's directory and throws an IOException for a file
                    // not in zip format, which sends control to the catch branch and its "cannot
                    // open" message.
                    ZipFile zipFile = new ZipFile(mZipFile);
                    mZipEntries.clear();
                    
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // Directory entries are skipped; for example, an archive with "docs/" and
                        // "docs/a.txt" lists only "docs/a.txt".
                        if (!entry.isDirectory()) {
                            mZipEntries.add(entry);
                        }
                    }
                    
                    zipFile.close();
                    
                    // The result is posted back because views may only be changed on the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mZipEntries.isEmpty()) {
                                showEmptyView("压缩包中没有文件");
                            } else {
                                hideEmptyView();
                                mAdapter.setData(mZipFile, mZipEntries);
                            }
                        }
                    });
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showEmptyView("无法打开压缩文件");
                            Toast.makeText(ZipPreviewActivity.this, 
                                "无法打开压缩文件: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
    
    private void showLoadingView() {
        // Loading, empty and content are three view states: the list is hidden in the first two,
        // and only the loading state shows the progress bar.
        mRvContent.setVisibility(View.GONE);
        mLlEmptyView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mTvEmptyText.setText("正在加载压缩包内容...");
    }
    
    private void showEmptyView(String message) {
        mRvContent.setVisibility(View.GONE);
        mLlEmptyView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mTvEmptyText.setText(message);
    }
    
    private void hideEmptyView() {
        mRvContent.setVisibility(View.VISIBLE);
        mLlEmptyView.setVisibility(View.GONE);
    }
    
    private void showExtractDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_extract_layout);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            // 设置宽度占屏幕的90%
            layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setAttributes(layoutParams);
            // Replaces the window's default background with a transparent one, so only the
            // layout's own drawing shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        
        // 获取对话框中的控件
        ImageView ivFileIcon = dialog.findViewById(R.id.iv_file_icon);
        TextView tvFilePath = dialog.findViewById(R.id.tv_file_path);
        TextView tvExtractPath = dialog.findViewById(R.id.tv_extract_path);
        TextView tvCustomPath = dialog.findViewById(R.id.tv_custom_path);
        Button btnExtractNow = dialog.findViewById(R.id.btn_extract_now);
        ImageView ivClose = dialog.findViewById(R.id.iv_close);
        
        // 设置对话框内容
        tvFilePath.setText(mZipFile.getAbsolutePath());
        // The default target is external storage root plus "/zip/unpack/"; the extract button
        // reads whatever text this view holds at click time.
        tvExtractPath.setText(Environment.getExternalStorageDirectory().getAbsolutePath() + "/zip/unpack/");
        
        // 设置文件图标
        String fileName = mZipFile.getName().toLowerCase();
        int iconResId = R.drawable.ic_zip_file;
        if (fileName.endsWith(".zip")) {
            iconResId = R.drawable.ic_zip_file;
        } else if (fileName.endsWith(".rar")) {
            iconResId = R.drawable.ic_zip_file;
        } else if (fileName.endsWith(".7z")) {
            iconResId = R.drawable.ic_zip_file;
        }
        ivFileIcon.setImageResource(iconResId);
        
        // 设置点击事件
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        tvCustomPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectExtractPath(dialog, tvExtractPath);
            }
        });
        
        btnExtractNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String extractPath = tvExtractPath.getText().toString();
                extractZipFile(extractPath);
                // The dialog closes right after extraction starts; progress is then shown by
                // extractZipFile's own dialog while its thread runs.
                dialog.dismiss();
            }
        });
        
        dialog.show();
    }
    
    private void selectExtractPath(Dialog dialog, TextView tvExtractPath) {
        Toast.makeText(this, "请选择解压路径", Toast.LENGTH_SHORT).show();
    }
    
    private void extractZipFile(final String extractPath) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("解压文件");
        progressDialog.setMessage("正在解压...");
        // Not cancelable, so the user cannot dismiss it while the worker thread is still writing
        // files; only the UI callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                File extractDir = new File(extractPath);
                // If the directory cannot be created, the later file writes fail and unzip returns
                // false.
                if (!extractDir.exists()) {
                    extractDir.mkdirs();
                }
                
                // 创建以原文件名命名的文件夹
                String fileName = mZipFile.getName();
                String folderName = fileName;
                // Strips the last extension: "photos.zip" becomes "photos", and "a.tar.gz" becomes
                // "a.tar". A name such as ".hidden", whose dot sits at index 0, keeps its full
                // name.
                if (fileName.lastIndexOf(".") > 0) {
                    folderName = fileName.substring(0, fileName.lastIndexOf("."));
                }
                
                File targetDir = new File(extractDir, folderName);
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                
                boolean success = unzip(mZipFile, targetDir);
                
                // 记录解压记录
                ZipRecordManager recordManager = ZipRecordManager.getInstance(ZipPreviewActivity.this);
                // The record is written on the worker thread for both success and failure, with
                // the absolute path of the target folder.
                recordManager.addExtractRecord(mZipFile, targetDir.getAbsolutePath(), success);
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (success) {
                            Toast.makeText(ZipPreviewActivity.this, "解压成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ZipPreviewActivity.this, "解压失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
    
    /**
     * Returns true only when every entry is processed without an IOException; otherwise it returns
     * false, and files already written stay on disk.
     */
    private boolean unzip(File zipFile, File targetDirectory) {
        try {
            ZipFile zip = new ZipFile(zipFile);
            try {
                // The trailing separator stops a sibling such as "/x/photos2" from passing the
                // prefix test for "/x/photos"; an entry named "../evil.txt" resolves outside
                // targetPath and is skipped.
                String targetPath = targetDirectory.getCanonicalPath() + File.separator;
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File entryDestination = new File(targetDirectory, entry.getName());
                    // skip entries that would land outside the target directory
                    if (!entryDestination.getCanonicalPath().startsWith(targetPath)) {
                        continue;
                    }
                    
                    if (entry.isDirectory()) {
                        // Directory entries only create folders; file entries also create their
                        // parent first, because archives may list files without separate directory
                        // entries.
                        entryDestination.mkdirs();
                    } else {
                        File parent = entryDestination.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        
                        // A failed read or write ends the whole extraction as a failure.
                        try (InputStream in = zip.getInputStream(entry);
                             FileOutputStream out = new FileOutputStream(entryDestination)) {
                            // Copies in 8 KB chunks until read returns -1 at end of entry, writing
                            // only the count bytes actually read.
                            byte[] buffer = new byte[8192];
                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                        }
                    }
                }
                return true;
            } finally {
                // Closes the archive even when a copy throws; the exception then continues to the
                // catch below and yields false.
                zip.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.btn_extract) {
            showExtractDialog();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // The adapter is null when onCreate finished before initViews because of a bad path or
            // missing file, so the cache is cleared only if it was created.
            mAdapter.clearThumbnailCache();
        }
    }
}
