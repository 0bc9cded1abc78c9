/*
 * Shows archive files sorted by one of four keys and supports a long-press multi-select mode. The
 * sort key and direction persist across setData, so new data always appears in the current order;
 * sortFiles either flips the direction or switches the key. Selection is a set of File objects
 * kept apart from the list. Every change refreshes all rows and reports the count to the listener,
 * and getSelectedFiles returns the selected files in list order.
 */
package com.jalbedor.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 压缩文件列表：排序（0名称，1时间，2大小，3类型；方向 0 升序，1 降序）与多选
 */
public class ZipFileAdapter extends RecyclerView.Adapter<ZipFileAdapter.ViewHolder> {

    private Context mContext;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    private List<File> mFiles = new ArrayList<>();
    /**
     * Selection is keyed by File equality, which compares paths. setData does not clear it.
     */
    private Set<File> mSelectedFiles = new HashSet<>();
    private boolean mIsMultiSelectMode = false;
    /**
     * Values outside 1 to 3 fall through to the name comparator in applySort.
     */
    private int mCurrentSortType = 0;
    private int mCurrentSortDirection = 0;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(File zipFile, int position);

        void onMoreOptionsClick(File zipFile, int position, View anchorView);

        void onMultiSelectModeChanged(boolean isMultiSelectMode);

        void onSelectionChanged(int selectedCount);
    }

    public ZipFileAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    /**
     * 设置数据，按当前排序方式显示
     */
    public void setData(List<File> files) {
        mFiles.clear();
        mFiles.addAll(files);
        applySort();
    }

    /**
     * 按指定方式排序，再次选择当前方式时反转方向
     */
    public void sortFiles(int sortType) {
        // Example: sorted by name ascending, sortFiles(0) gives name descending, and then
        // sortFiles(2) gives size ascending, because a new key always restarts at direction 0.
        if (sortType == mCurrentSortType) {
            mCurrentSortDirection = mCurrentSortDirection == 0 ? 1 : 0;
        } else {
            mCurrentSortType = sortType;
            mCurrentSortDirection = 0;
        }
        applySort();
    }

    private void applySort() {
        Comparator<File> comparator;
        switch (mCurrentSortType) {
            case 1:
                comparator = Comparator.comparingLong(File::lastModified);
                break;
            case 2:
                comparator = Comparator.comparingLong(File::length);
                break;
            case 3:
                comparator = Comparator.comparing(ZipFileAdapter::getExtension);
                break;
            default:
                // Name order ignores case, so "b.zip" sorts before "C.zip" when ascending.
                comparator = (f1, f2) -> f1.getName().compareToIgnoreCase(f2.getName());
                break;
        }
        if (mCurrentSortDirection == 1) {
            // reversed() flips the whole comparator. Collections.sort is stable, so files with
            // equal keys keep their previous relative order in either direction.
            comparator = comparator.reversed();
        }
        Collections.sort(mFiles, comparator);
        notifyDataSetChanged();
    }

    private static String getExtension(File file) {
        String name = file.getName().toLowerCase();
        int dot = name.lastIndexOf('.');
        // Returns the lower-cased text after the last dot: "Data.TAR.GZ" gives "gz". A name
        // without a dot gives an empty string, which sorts first when ascending.
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public int getCurrentSortType() {
        return mCurrentSortType;
    }

    public int getCurrentSortDirection() {
        return mCurrentSortDirection;
    }

    public boolean isMultiSelectMode() {
        return mIsMultiSelectMode;
    }

    public void exitMultiSelectMode() {
        // Clears the selection along with the mode but reports only the mode change, not a new
        // count.
        mIsMultiSelectMode = false;
        mSelectedFiles.clear();
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onMultiSelectModeChanged(false);
        }
    }

    public void selectAll() {
        // Adds every listed file without entering multi-select mode.
        mSelectedFiles.addAll(mFiles);
        notifySelectionChanged();
    }

    public void clearSelection() {
        mSelectedFiles.clear();
        notifySelectionChanged();
    }

    public int getSelectedItemCount() {
        return mSelectedFiles.size();
    }

    /**
     * 选中的文件，按列表顺序
     */
    public List<File> getSelectedFiles() {
        List<File> selected = new ArrayList<>();
        for (File file : mFiles) {
            if (mSelectedFiles.contains(file)) {
                selected.add(file);
            }
        }
        return selected;
    }

    private void toggleSelection(File file) {
        // remove returns false when the file was not selected, so one set operation decides
        // between unselecting and selecting.
        if (!mSelectedFiles.remove(file)) {
            mSelectedFiles.add(file);
        }
        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        // Redraws every row so the checkboxes match the set, then reports the set size.
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onSelectionChanged(mSelectedFiles.size());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_zip_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = mFiles.get(position);
        holder.tvFileName.setText(file.getName());
        holder.tvFileSize.setText(Formatter.formatFileSize(mContext, file.length()));
        holder.tvFileTime.setText(mDateFormat.format(new Date(file.lastModified())));
        // The checkbox and the more icon never show together; multi-select shows only the
        // checkbox.
        holder.cbSelect.setVisibility(mIsMultiSelectMode ? View.VISIBLE : View.GONE);
        holder.cbSelect.setChecked(mSelectedFiles.contains(file));
        holder.ivMore.setVisibility(mIsMultiSelectMode ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(v -> {
            if (mIsMultiSelectMode) {
                toggleSelection(file);
            } else if (mListener != null) {
                // Outside multi-select a tap opens the file through the listener, with the
                // position read at tap time.
                mListener.onItemClick(file, holder.getAdapterPosition());
            }
        });
        // 长按进入多选模式，并选中该项
        holder.itemView.setOnLongClickListener(v -> {
            // Only the first long press enters the mode. The listener hears the mode change before
            // toggleSelection reports a count of 1, and returning true consumes the press so no
            // click follows.
            if (!mIsMultiSelectMode) {
                mIsMultiSelectMode = true;
                if (mListener != null) {
                    mListener.onMultiSelectModeChanged(true);
                }
                toggleSelection(file);
            }
            return true;
        });
        holder.ivMore.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onMoreOptionsClick(file, holder.getAdapterPosition(), v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFileName;
        TextView tvFileSize;
        TextView tvFileTime;
        ImageView ivMore;
        CheckBox cbSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvFileTime = itemView.findViewById(R.id.tv_file_time);
            ivMore = itemView.findViewById(R.id.iv_more);
            cbSelect = itemView.findViewById(R.id.cb_select);
        }
    }
}
