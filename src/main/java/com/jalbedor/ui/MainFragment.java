/*
 * Shows a home screen that has entry buttons for compression, extraction and file browsing, and
 * below them a history list of extract or compress records. Two tabs switch the list, and the
 * shared field mCurrentRecordType decides which store every load, clear and refresh uses. Records
 * come from the ZipRecordManager singleton and are reloaded on view creation, tab switch, resume,
 * delete and clear, through one method that swaps the list for an empty-state view. EventBus is
 * registered from view creation until view destruction, so a hide_ad message, posted here after a
 * rewarded video, can clear the banner container.
 */
package com.jalbedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.jalbedor.R;
import com.jalbedor.adapter.HistoryRecordAdapter;
import com.jalbedor.bean.ZipRecord;
import com.jalbedor.lib.ad.AdManager;
import com.jalbedor.lib.bean.EventMessage;
import com.jalbedor.lib.utils.VideoHelpAdUtils;
import com.jalbedor.snmi_sugg.Interface.SuggestionInterface;
import com.jalbedor.utils.AdUtils;
import com.jalbedor.utils.ZipRecordManager;
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for every button and tab itself, comparing the clicked view by
 * identity in onClick; the two SuggestionInterface callbacks finish the activity they are given.
 */
public class MainFragment extends Fragment implements SuggestionInterface, View.OnClickListener {

    private AppBarLayout mAppBarLayout;
    private LinearLayout mLlHistoryTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout is not attached here, and the fragment
        // manager adds the returned root view to the container itself.
        return inflater.inflate(R.layout.fragment_main, null);
    }

    // 按钮相关控件
    private LinearLayout mLlExtract;
    private LinearLayout mLlCompress;
    private LinearLayout mLlImageCompress;
    private LinearLayout mLlVideoCompress;
    private LinearLayout mLlPdfCompress;
    private LinearLayout mLlZipFiles;
    private LinearLayout mLlImageFiles;
    private LinearLayout mLlVideoFiles;
    private LinearLayout mLlAudioFiles;
    private LinearLayout mLlDocumentFiles;
    private TextView mTvExtractHistory;
    private TextView mTvCompressHistory;
    private ImageView mIvMore;
    private View mViewCompressIndicator;
    
    // 历史记录相关
    private RecyclerView mRvHistoryRecords;
    private LinearLayout mLlEmptyHistory;
    private HistoryRecordAdapter mHistoryAdapter;
    /**
     * Read at call time by onResume, refreshRecords, clearCurrentRecords and updateTabsUI, so it
     * must be set before those run for the new tab to take effect.
     */
    private int mCurrentRecordType = 1; // 1 为解压记录，2 为压缩记录，默认显示解压记录

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);

        // findView has to run first, because the next three calls dereference the view fields it
        // fills.
        findView(view);
        initRecyclerView();
        setupAppBarLayout();
        setListener();

        // 初始化指示器位置（不显示动画）
        updateTabsUI(false);

        // 默认加载解压记录
        loadExtractRecords();
    }

    private void initRecyclerView() {
        mRvHistoryRecords.setLayoutManager(new LinearLayoutManager(getContext()));
        mHistoryAdapter = new HistoryRecordAdapter(getContext());
        mRvHistoryRecords.setAdapter(mHistoryAdapter);

        // 设置适配器监听器
        mHistoryAdapter.setOnItemClickListener(new HistoryRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ZipRecord record, int position) {
                // A row tap opens the record's content, while the row's more button opens a
                // per-record menu anchored to that button.
                openZipFile(record);
            }

            @Override
            public void onMoreOptionsClick(ZipRecord record, int position, View view) {
                showMoreOptionsMenu(record, position, view);
            }
        });
    }

    private void setupAppBarLayout() {
        if (mAppBarLayout != null) {
            mAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // An offset of 0 means the app bar is fully expanded; any scroll away lifts
                    // the tabs by 8 pixels so they stand out above the scrolled list, and
                    // returning to 0 flattens them again.
                    if (verticalOffset == 0) {
                        // 回到初始位置时，取消高度
                        mLlHistoryTabs.setElevation(0);
                    } else {
                        // 离开初始位置时出现高度
                        mLlHistoryTabs.setElevation(8);
                    }
                }
            });
        }
    }

    private void openZipFile(ZipRecord record) {
        // 检查文件是否还存在
        File file = new File(record.getFilePath());
        // The existence check uses the source file path for both record types, and a missing file
        // ends the method with a toast before any activity starts.
        if (!file.exists()) {
            ToastUtils.showShort("文件不存在");
            return;
        }

        // Type 1 opens the extracted contents using the target path; every other type value opens
        // the zip list with the source file path.
        if (record.getType() == 1) {
            // 查看解压内容
            Intent intent = new Intent(getActivity(), ExtractContentActivity.class);
            intent.putExtra("extract_path", record.getTargetPath());
            startActivity(intent);
        } else {
            // 压缩记录，跳转到zip列表页面
            Intent intent = new Intent(getActivity(), ZipListActivity.class);
            intent.putExtra("file_path", record.getFilePath());
            startActivity(intent);
        }
    }

    private void openFolder(String folderPath) {
        // 使用文件管理器打开文件夹
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Strips the shared storage prefix and builds an external-storage documents URI, e.g.
        // /storage/emulated/0/Download/out becomes ...document/primary:Download/out.
        intent.setDataAndType(Uri.parse("content://com.android.externalstorage.documents/document/primary:" + folderPath.replace("/storage/emulated/0/", "")), "resource/folder");

        // When no installed app handles the intent, startActivity throws, so the exception is
        // caught and reported with a toast.
        try {
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShort("无法打开文件夹");
        }
    }

    private void showMoreOptionsMenu(ZipRecord record, int position, View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchorView);
        popupMenu.getMenu().add("删除记录");
        popupMenu.getMenu().add("查看详情");

        // Menu items are matched by their title text, so the strings passed to add and the ones
        // compared here must stay identical; returning true marks the click as handled.
        popupMenu.setOnMenuItemClickListener(item -> {
            CharSequence title = item.getTitle();
            if ("删除记录".equals(title)) {
                deleteRecord(record);
                return true;
            } else if ("查看详情".equals(title)) {
                showRecordDetails(record);
                return true;
            }
            return false;
        });

        popupMenu.show();
    }

    private void deleteRecord(ZipRecord record) {
        // 删除单个记录
        if (record.getType() == 1) {
            ZipRecordManager.getInstance(getContext()).deleteExtractRecord(record.getId());
            loadExtractRecords();
        } else {
            ZipRecordManager.getInstance(getContext()).deleteCompressRecord(record.getId());
            loadCompressRecords();
        }
        ToastUtils.showShort("已删除记录");
    }

    private void showRecordDetails(ZipRecord record) {
        String title = record.getType() == 1 ? "解压记录详情" : "压缩记录详情";
        String details = "文件名：" + record.getFileName() + "\n" +
                "文件路径：" + record.getFilePath() + "\n" +
                (record.getType() == 1 ? "解压到：" : "保存路径：") + record.getTargetPath() + "\n" +
                "文件大小：" + record.getFormattedFileSize() + "\n" +
                "操作时间：" + record.getTimeDescription() + "\n" +
                "操作结果：" + (record.isSuccess() ? "成功" : "失败");

        new MaterialDialog.Builder(getContext())
                .title(title)
                .content(details)
                .positiveText("确定")
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setListener() {
        // 设置按钮点击监听
        mLlExtract.setOnClickListener(this);
        mLlCompress.setOnClickListener(this);
        mLlImageCompress.setOnClickListener(this);
        mLlVideoCompress.setOnClickListener(this);
        mLlPdfCompress.setOnClickListener(this);
        mLlZipFiles.setOnClickListener(this);
        mLlImageFiles.setOnClickListener(this);
        mLlVideoFiles.setOnClickListener(this);
        mLlAudioFiles.setOnClickListener(this);
        mLlDocumentFiles.setOnClickListener(this);
        mTvExtractHistory.setOnClickListener(this);
        mTvCompressHistory.setOnClickListener(this);
        mIvMore.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 与 onViewCreated 中的注册成对，视图重建时才能再次注册
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void doReqSuccessed(Activity activity) {
        // Both outcomes end the same way, by finishing the activity passed in.
        activity.finish();
    }

    @Override
    public void doReqFailed(Activity activity) {
        activity.finish();
    }

    /**
     * Banner container and its close button, filled in findView; the banner is shown into them on
     * each resume and emptied when hide_ad arrives.
     */
    FrameLayout flAd;
    ImageView iv_close;

    private void findView(View view) {
        flAd = view.findViewById(R.id.fl_ad);
        iv_close = view.findViewById(R.id.iv_close);
        mAppBarLayout = view.findViewById(R.id.appbar_layout);
        mLlHistoryTabs = view.findViewById(R.id.ll_history_tabs);
        mLlExtract = view.findViewById(R.id.ll_extract);
        mLlCompress = view.findViewById(R.id.ll_compress);
        mLlImageCompress = view.findViewById(R.id.ll_image_compress);
        mLlVideoCompress = view.findViewById(R.id.ll_video_compress);
        mLlPdfCompress = view.findViewById(R.id.ll_pdf_compress);
        mLlZipFiles = view.findViewById(R.id.ll_zip_files);
        mLlImageFiles = view.findViewById(R.id.ll_image_files);
        mLlVideoFiles = view.findViewById(R.id.ll_video_files);
        mLlAudioFiles = view.findViewById(R.id.ll_audio_files);
        mLlDocumentFiles = view.findViewById(R.id.ll_document_files);
        mTvExtractHistory = view.findViewById(R.id.tv_extract_history);
        mTvCompressHistory = view.findViewById(R.id.tv_compress_history);
        mIvMore = view.findViewById(R.id.iv_more);
        mViewCompressIndicator = view.findViewById(R.id.view_compress_indicator);

        // 找到历史记录相关控件
        mRvHistoryRecords = view.findViewById(R.id.rv_history_records);
        mLlEmptyHistory = view.findViewById(R.id.ll_empty_history);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 根据当前标签页刷新数据
        if (mCurrentRecordType == 1) {
            loadExtractRecords();
        } else {
            loadCompressRecords();
        }
        // The fragment's simple class name, MainFragment, is passed along with the container and
        // close button to place the banner.
        AdUtils.showBannerAd(getActivity(), getClass().getSimpleName(), flAd, iv_close);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage message) {
        // Only the exact text hide_ad clears the banner, and any other message is ignored.
        if (message.getMessage().equals("hide_ad")) {
            flAd.removeAllViews();
        }
    }

    private void showAdWatchCountDialog() {
        // The count is read once, when the dialog is built, and is not updated while the dialog
        // stays open.
        int todayCount = AdManager.getTodayAdCount();
        
        new MaterialDialog.Builder(getContext())
                .title("观看视频提示")
                .content("观看一次视频可获得1小时免广告特权。\n" +
                        "累计观看三次视频可获得24小时免广告特权。\n" +
                        "今日已观看 " + todayCount + " 次视频。")
                .positiveText("继续观看")
                .negativeText("取消")
                .onPositive((dialog, which) -> watchVideoAd())
                .show();
    }

    private void watchVideoAd() {
        VideoHelpAdUtils.initVideoAd(new VideoHelpAdUtils.OnClickCallBack() {
            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onRewardArrived(boolean isRewardValid) {
                // Only a valid reward records the watch and posts hide_ad; this fragment's own
                // subscriber then receives it and empties the banner container, as long as its
                // view is still alive.
                if (isRewardValid) {
                    ToastUtils.showLong("恭喜您获得免广告奖励");
                    AdManager.onAdWatched();
                    EventBus.getDefault().post(new EventMessage("hide_ad"));
                }
            }

            @Override
            public void onError() {
                // A load failure shows a toast, and nothing is recorded.
                ToastUtils.showLong("获取广告失败，请重试");
            }

            @Override
            public void onAdClose() {
            }

            @Override
            public void onAdCloseForResult(int result) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == mLlExtract) {
            // The extract button and the zip-files button both open ZipListActivity with no
            // extras.
            startActivity(new Intent(getActivity(), ZipListActivity.class));
        } else if (v == mLlCompress) {
            // 压缩
            launchFileSelectionActivity(1, false);
        } else if (v == mLlImageCompress) {
            // 图片压缩
            launchFileSelectionActivity(1, true);
        } else if (v == mLlVideoCompress) {
            // 视频压缩
            launchFileSelectionActivity(2, true);
        } else if (v == mLlPdfCompress) {
            // PDF压缩
            launchFileSelectionActivity(6, true);
        } else if (v == mLlZipFiles) {
            // 跳转到zip列表页面
            startActivity(new Intent(getActivity(), ZipListActivity.class));
        } else if (v == mLlImageFiles) {
            // 查看图片文件
            launchFileSelectionActivity(1, false);
        } else if (v == mLlVideoFiles) {
            // 查看视频文件
            launchFileSelectionActivity(2, false);
        } else if (v == mLlAudioFiles) {
            // 查看音频文件
            launchFileSelectionActivity(3, false);
        } else if (v == mLlDocumentFiles) {
            // 查看文档文件
            launchFileSelectionActivity(4, false);
        } else if (v == mTvExtractHistory) {
            // 切换到解压记录
            switchToExtractHistory();
        } else if (v == mTvCompressHistory) {
            // 切换到压缩记录
            switchToCompressHistory();
        } else if (v == mIvMore) {
            // 更多选项
            showMoreMenu();
        }
    }

    private void showMoreMenu() {
        // 创建更多选项菜单
        PopupMenu popupMenu = new PopupMenu(getContext(), mIvMore);

        // 添加菜单项
        popupMenu.getMenu().add("清空记录");
        popupMenu.getMenu().add("刷新");

        // 设置菜单项点击监听
        popupMenu.setOnMenuItemClickListener(item -> {
            CharSequence title = item.getTitle();
            if ("清空记录".equals(title)) {
                clearCurrentRecords();
                return true;
            } else if ("刷新".equals(title)) {
                refreshRecords();
                return true;
            }
            return false;
        });

        // 显示菜单
        popupMenu.show();
    }

    private void clearCurrentRecords() {
        // The label is fixed when the dialog opens, but the confirm lambda reads
        // mCurrentRecordType again when it is pressed.
        String recordType = mCurrentRecordType == 1 ? "解压" : "压缩";
        new MaterialDialog.Builder(getContext())
                .title("清空记录")
                .content("确定要清空所有" + recordType + "记录吗？")
                .positiveText("确定")
                .negativeText("取消")
                .onPositive((dialog, which) -> {
                    // The same branch on the current tab as in refreshRecords picks both the store
                    // that is cleared and the list that is reloaded afterwards.
                    if (mCurrentRecordType == 1) {
                        ZipRecordManager.getInstance(getContext()).clearExtractRecords();
                        loadExtractRecords();
                    } else {
                        ZipRecordManager.getInstance(getContext()).clearCompressRecords();
                        loadCompressRecords();
                    }
                    ToastUtils.showShort("已清空记录");
                })
                .show();
    }

    private void refreshRecords() {
        // Reloads the current tab from the manager without changing it, then confirms with a
        // toast.
        if (mCurrentRecordType == 1) {
            loadExtractRecords();
        } else {
            loadCompressRecords();
        }
        ToastUtils.showShort("已刷新");
    }

    private void switchToExtractHistory() {
        // The guard makes a tap on the tab that is already active do nothing, with no animation
        // and no reload.
        if (mCurrentRecordType != 1) {
            mCurrentRecordType = 1;
            updateTabsUI();
            loadExtractRecords();
        }
    }

    private void switchToCompressHistory() {
        // Sets the type before updateTabsUI, because that method picks colors and indicator
        // position from the field.
        if (mCurrentRecordType != 2) {
            mCurrentRecordType = 2;
            updateTabsUI();
            loadCompressRecords();
        }
    }

    private void loadExtractRecords() {
        // Each load fetches a fresh list from the singleton manager and passes it straight to
        // updateRecordsList.
        ZipRecordManager recordManager = ZipRecordManager.getInstance(getContext());
        List<ZipRecord> records = recordManager.getExtractRecords();
        updateRecordsList(records);
    }

    private void loadCompressRecords() {
        ZipRecordManager recordManager = ZipRecordManager.getInstance(getContext());
        List<ZipRecord> records = recordManager.getCompressRecords();
        updateRecordsList(records);
    }

    private void updateRecordsList(List<ZipRecord> records) {
        // When the list is empty, the adapter keeps its previous rows hidden behind the empty
        // view, and the next non-empty load replaces them.
        if (records.isEmpty()) {
            mRvHistoryRecords.setVisibility(View.GONE);
            mLlEmptyHistory.setVisibility(View.VISIBLE);
        } else {
            mRvHistoryRecords.setVisibility(View.VISIBLE);
            mLlEmptyHistory.setVisibility(View.GONE);
            mHistoryAdapter.setData(records);
        }
    }

    private void updateTabsUI() {
        updateTabsUI(true);
    }

    private void updateTabsUI(boolean animate) {
        // The active tab is drawn black and the other dark gray, and the indicator at translationX
        // 0 sits under the extract tab.
        if (mCurrentRecordType == 1) {
            // 解压记录
            mTvExtractHistory.setTextColor(getResources().getColor(android.R.color.black));
            mTvCompressHistory.setTextColor(getResources().getColor(android.R.color.darker_gray));

            // 指示器移动到解压记录位置 (初始状态)
            if (animate) {
                mViewCompressIndicator.animate().translationX(0).setDuration(300).start();
            } else {
                mViewCompressIndicator.setTranslationX(0);
            }
        } else {
            // 压缩记录
            mTvExtractHistory.setTextColor(getResources().getColor(android.R.color.darker_gray));
            mTvCompressHistory.setTextColor(getResources().getColor(android.R.color.black));

            // 指示器移动到压缩记录位置
            if (animate) {
                // The indicator slides by the compress tab's width over 300 ms; for example, a tab
                // 180 pixels wide moves it 180 pixels to the right.
                mViewCompressIndicator.animate().translationX(mTvCompressHistory.getWidth()).setDuration(300).start();
            } else {
                // The tab has no width until it is laid out, so the move waits for the layout pass.
                mTvCompressHistory.post(() -> mViewCompressIndicator.setTranslationX(mTvCompressHistory.getWidth()));
            }
        }
    }

    /**
     * 启动文件选择界面
     * @param fileType 文件类型，为 1 时不传入
     * @param singleTypeMode 是否为单一类型模式
     */
    private void launchFileSelectionActivity(int fileType, boolean singleTypeMode) {
        // Extras are added only when needed, so receivers must treat a missing file_type as type 1
        // and a missing single_type_mode as false.
        Intent intent = new Intent(getActivity(), FileSelectionActivity.class);
        if (fileType != 1) {
            intent.putExtra("file_type", fileType);
        }
        if (singleTypeMode) {
            intent.putExtra("single_type_mode", true);
        }
        startActivity(intent);
    }
}
