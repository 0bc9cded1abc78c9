/*
 * Lets the user browse the directory named by the "extract_path" intent extra and open its files
 * with other apps. Folder taps and back presses move mCurrentPath down or up within this one
 * activity, and each move reloads the list through loadFiles. Entries are sorted with folders
 * first. File taps build a FileProvider content URI with a guessed MIME type and hand it to a
 * viewing app. Back leaves the activity only once mCurrentPath is back at mExtractPath.
 */
package com.jalbedor.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.adapter.ExtractContentAdapter;
import com.jalbedor.utils.FileTypeUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 解压内容显示Activity
 */
public class ExtractContentActivity extends AppCompatActivity implements View.OnClickListener {

    // UI组件
    private ImageView mIvBack;
    private TextView mTvTitle;
    private TextView mTvPath;
    private RecyclerView mRvContent;
    private LinearLayout mLlEmptyView;

    // 适配器和数据
    private ExtractContentAdapter mAdapter;
    /**
     * Root set once in onCreate from the extra; mCurrentPath starts equal to it and changes only
     * in handleFileClick and onBackPressed.
     */
    private String mExtractPath;
    private String mCurrentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extract_content);

        // 获取传递的路径
        mExtractPath = getIntent().getStringExtra("extract_path");
        // Finishing here skips view setup, so every later method may assume mExtractPath is
        // non-null.
        if (mExtractPath == null) {
            Toast.makeText(this, "路径无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // onBackPressed compares this field with the root to decide whether to go up a level or
        // leave.
        mCurrentPath = mExtractPath;

        // 初始化UI
        initViews();
        // Must follow initViews, because both mIvBack and mAdapter are assigned there.
        initListeners();

        // 加载文件
        loadFiles(mCurrentPath);
    }

    private void initViews() {
        // 初始化UI组件
        mIvBack = findViewById(R.id.iv_back);
        mTvTitle = findViewById(R.id.tv_title);
        mTvPath = findViewById(R.id.tv_path);
        mRvContent = findViewById(R.id.rv_content);
        mLlEmptyView = findViewById(R.id.ll_empty_view);

        // 设置标题
        File extractDir = new File(mExtractPath);
        mTvTitle.setText(extractDir.getName());
        mTvPath.setText("文件路径：" + mExtractPath);

        // 设置RecyclerView
        mRvContent.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ExtractContentAdapter(this);
        mRvContent.setAdapter(mAdapter);
    }

    private void initListeners() {
        // 返回按钮
        mIvBack.setOnClickListener(this);

        // 适配器点击事件
        mAdapter.setOnItemClickListener(new ExtractContentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final File file, int position) {
                handleFileClick(file);
            }
        });
    }

    /**
     * 处理文件/文件夹点击
     */
    private void handleFileClick(final File file) {
        // A folder is shown by reloading this same list in place, not by starting another
        // activity.
        if (file.isDirectory()) {
            // 文件夹，进入下级目录
            mCurrentPath = file.getAbsolutePath();
            loadFiles(mCurrentPath);
        } else {
            // 文件，尝试打开
            openFile(file);
        }
    }

    /**
     * 使用系统关联应用打开文件
     */
    private void openFile(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // 使用FileProvider生成URI
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);

            // 设置正确的MIME类型
            String mimeType = FileTypeUtils.getMimeType(file.getName());
            intent.setDataAndType(uri, mimeType);

            // 授予临时权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 检查是否有应用可以打开此文件
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "没有找到可以打开此类型文件的应用", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "无法打开此文件: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载文件列表
     */
    private void loadFiles(String path) {
        File dir = new File(path);

        // In this case the path label is not updated and keeps showing the previous directory.
        if (!dir.exists() || !dir.isDirectory()) {
            Toast.makeText(this, "目录不存在", Toast.LENGTH_SHORT).show();
            showEmptyView("目录不存在");
            return;
        }

        // 更新路径显示
        mTvPath.setText("文件路径：" + path);

        // listFiles returns null on an I/O error, which is handled the same as an empty folder.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            showEmptyView("此文件夹为空");
            return;
        }

        // 排序：文件夹在前，文件在后，按名称排序
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Example: "b.txt", "A" (folder) and "a.txt" sort to "A", "a.txt", "b.txt":
                // folders first, then names compared ignoring case.
                if (f1.isDirectory() && !f2.isDirectory()) {
                    return -1;
                } else if (!f1.isDirectory() && f2.isDirectory()) {
                    return 1;
                } else {
                    return f1.getName().compareToIgnoreCase(f2.getName());
                }
            }
        });

        List<File> fileList = Arrays.asList(files);
        mAdapter.setData(fileList);
        hideEmptyView();
    }

    private void showEmptyView(String message) {
        mRvContent.setVisibility(View.GONE);
        mLlEmptyView.setVisibility(View.VISIBLE);

        // The message view is looked up on each call and null-checked, since initViews does not
        // cache it.
        TextView tvMessage = findViewById(R.id.tv_empty_message);
        if (tvMessage != null) {
            tvMessage.setText(message);
        }
    }

    private void hideEmptyView() {
        mRvContent.setVisibility(View.VISIBLE);
        mLlEmptyView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // 检查是否在根目录
        if (mCurrentPath.equals(mExtractPath)) {
            // 在根目录，直接返回Activity
            super.onBackPressed();
        } else {
            // 不在根目录，返回上级目录
            File currentDir = new File(mCurrentPath);
            File parentDir = currentDir.getParentFile();
            // getParentFile is null only at the top of the path, where the activity simply closes.
            if (parentDir != null) {
                mCurrentPath = parentDir.getAbsolutePath();
                loadFiles(mCurrentPath);
            } else {
                super.onBackPressed();
            }
        }
    }
}
