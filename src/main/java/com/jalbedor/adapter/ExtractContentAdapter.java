/*
 * Shows the files and folders of an extracted directory as rows. setData replaces the list and
 * refreshes everything, and onBindViewHolder picks a folder or type icon and a size for each row.
 * Row taps go to the single registered listener with the file and its current position.
 */
package com.jalbedor.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.utils.FileTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 解压内容列表：文件夹与文件，文件显示大小
 */
public class ExtractContentAdapter extends RecyclerView.Adapter<ExtractContentAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The adapter owns this list. setData copies the given entries in, so later changes to the
     * caller's list are not seen until setData is called again.
     */
    private List<File> mFiles = new ArrayList<>();
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(File file, int position);
    }

    public ExtractContentAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(List<File> files) {
        mFiles.clear();
        mFiles.addAll(files);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_extract_content, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = mFiles.get(position);
        holder.tvFileName.setText(file.getName());
        if (file.isDirectory()) {
            // Icon code 7 is the folder icon in FileTypeUtils.getIconRes. Both branches set the
            // size view's visibility because holders are reused, so a row that showed a file can
            // later show a folder.
            holder.ivFileIcon.setImageResource(FileTypeUtils.getIconRes(7));
            holder.tvFileSize.setVisibility(View.GONE);
        } else {
            holder.ivFileIcon.setImageResource(FileTypeUtils.getIconRes(FileTypeUtils.getFileType(file.getName())));
            holder.tvFileSize.setVisibility(View.VISIBLE);
            // file.length() is read on every bind, so a file that changes on disk shows its new
            // size after the next refresh.
            holder.tvFileSize.setText(Formatter.formatFileSize(mContext, file.length()));
        }
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClick(file, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFileIcon;
        TextView tvFileName;
        TextView tvFileSize;

        public ViewHolder(View itemView) {
            super(itemView);
            ivFileIcon = itemView.findViewById(R.id.iv_file_icon);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
        }
    }
}
