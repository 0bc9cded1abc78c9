/*
 * Renders FileItem rows either as a thumbnail grid or as list rows with checkboxes, and stores
 * selection on the FileItem objects themselves. Two flags choose one layout for the whole list:
 * thumbnails only when thumbnail mode is on and directory browsing is off. A thumbnail starts as
 * the type icon, and a background thread swaps in a decoded bitmap if the view still shows the
 * same path. Counts reach OnSelectionChangeListener from selectAll and checkbox taps; row taps are
 * only forwarded to OnItemClickListener.
 */
package com.jalbedor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.bean.FileItem;
import com.jalbedor.utils.FileTypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件选择列表：图片/视频为四列缩略图网格，其他类型与目录浏览为带复选框的列表
 */
public class FileSelectionAdapter extends RecyclerView.Adapter<FileSelectionAdapter.ViewHolder> {
    private static final int TYPE_LIST = 0;
    private static final int TYPE_THUMBNAIL = 1;

    private Context mContext;
    /**
     * setData replaces this with a new list that holds the same FileItem objects, so selectAll and
     * listener updates also change the caller's items.
     */
    private List<FileItem> mItems = new ArrayList<>();
    private boolean mShowThumbnailOnly = false;
    private boolean mLoadVideoThumbnail = false;
    private boolean mDirectoryBrowseMode = false;
    private OnItemClickListener mOnItemClickListener;
    private OnSelectionChangeListener mOnSelectionChangeListener;

    public interface OnItemClickListener {
        void onItemClick(FileItem item, int position);

        void onCheckBoxClick(FileItem item, int position, boolean isChecked);
    }

    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selectedCount);
    }

    public FileSelectionAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(List<FileItem> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setShowThumbnailOnly(boolean showThumbnailOnly) {
        mShowThumbnailOnly = showThumbnailOnly;
        notifyDataSetChanged();
    }

    public void setLoadVideoThumbnail(boolean loadVideoThumbnail) {
        mLoadVideoThumbnail = loadVideoThumbnail;
        notifyDataSetChanged();
    }

    public void setDirectoryBrowseMode(boolean directoryBrowseMode) {
        // Unlike the other two flags this does not refresh, so it changes the view type only once
        // rows are rebound, for example by a later setData.
        mDirectoryBrowseMode = directoryBrowseMode;
    }

    public void selectAll(boolean selected) {
        for (FileItem item : mItems) {
            item.setSelected(selected);
        }
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        mOnSelectionChangeListener = listener;
    }

    /**
     * Counts selected items with a full scan, so the number always matches the FileItem flags; for
     * example three items with two selected report 2. Nothing is counted when no listener is set.
     */
    private void notifySelectionChanged() {
        if (mOnSelectionChangeListener != null) {
            int count = 0;
            for (FileItem item : mItems) {
                if (item.isSelected()) {
                    count++;
                }
            }
            mOnSelectionChangeListener.onSelectionChanged(count);
        }
    }

    /**
     * Every position gets the same type because neither flag depends on the item, so switching
     * modes needs a full refresh to rebind all rows.
     */
    @Override
    public int getItemViewType(int position) {
        // 目录浏览模式下始终使用列表，文件夹按文件夹显示
        return mShowThumbnailOnly && !mDirectoryBrowseMode ? TYPE_THUMBNAIL : TYPE_LIST;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts share one ViewHolder. Ids missing from the inflated layout leave their
        // fields null, which is why bind only touches the fields of its own view type.
        int layout = viewType == TYPE_THUMBNAIL ? R.layout.item_file_thumbnail : R.layout.item_file_selection;
        return new ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FileItem item = mItems.get(position);
        holder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(item, holder.getAdapterPosition());
            }
        });

        // Thumbnail rows show selection with the overlay icon instead of a checkbox and skip all
        // list fields.
        if (holder.getItemViewType() == TYPE_THUMBNAIL) {
            holder.ivSelected.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
            loadThumbnail(holder.ivThumbnail, item);
            return;
        }

        holder.ivFileIcon.setImageResource(FileTypeUtils.getIconRes(item.getFileType()));
        holder.tvFileName.setText(item.getFileName());
        holder.tvFileSize.setText(item.getFormattedFileSize());
        holder.cbSelect.setChecked(item.isSelected());
        // The CheckBox toggles itself before this runs, so isChecked() is already the new state.
        // The listener is expected to store it on the item before notifySelectionChanged counts;
        // otherwise the count is one tap behind.
        holder.cbSelect.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onCheckBoxClick(item, holder.getAdapterPosition(), holder.cbSelect.isChecked());
            }
            notifySelectionChanged();
        });
    }

    /**
     * 后台线程解码图片缩略图（视频取一帧），先显示类型图标
     */
    private void loadThumbnail(ImageView imageView, FileItem item) {
        String path = item.getFilePath();
        // The tag is set before any work starts, so it always holds the latest requested path,
        // even when the video branch returns early.
        imageView.setTag(path);
        imageView.setImageResource(FileTypeUtils.getIconRes(item.getFileType()));
        boolean isVideo = item.getFileType() == 2;
        // Without video thumbnails enabled, video rows keep their type icon and never start a
        // thread.
        if (isVideo && !mLoadVideoThumbnail) {
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                if (isVideo) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(path);
                    // getFrameAtTime takes microseconds, so this grabs a frame near the one-second
                    // mark.
                    bitmap = retriever.getFrameAtTime(1000000);
                    retriever.release();
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at one eighth of each dimension; for example a 4000×3000 photo
                    // becomes about 500×375, one sixty-fourth of the pixels.
                    options.inSampleSize = 8;
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
            } catch (Exception e) {
                // Any failure leaves bitmap null, and the view keeps the type icon set earlier.
                e.printStackTrace();
            }
            final Bitmap thumbnail = bitmap;
            imageView.post(() -> {
                // 视图已被复用给其他文件时不再设置
                if (thumbnail != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(thumbnail);
                }
            });
        }).start();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumbnail;
        ImageView ivSelected;
        ImageView ivFileIcon;
        TextView tvFileName;
        TextView tvFileSize;
        CheckBox cbSelect;

        public ViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.iv_thumbnail);
            ivSelected = itemView.findViewById(R.id.iv_selected);
            ivFileIcon = itemView.findViewById(R.id.iv_file_icon);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            cbSelect = itemView.findViewById(R.id.cb_select);
        }
    }
}
