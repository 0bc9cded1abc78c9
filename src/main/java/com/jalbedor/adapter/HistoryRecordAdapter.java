/*
 * Lists ZipRecord history entries with name, relative time, size and a failure marker, and
 * forwards row taps and taps on the more icon to one listener. setData copies the records into the
 * adapter's own list and redraws every row.
 */
package com.jalbedor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.bean.ZipRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 解压/压缩历史记录列表
 */
public class HistoryRecordAdapter extends RecyclerView.Adapter<HistoryRecordAdapter.ViewHolder> {

    private Context mContext;
    private List<ZipRecord> mRecords = new ArrayList<>();
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(ZipRecord record, int position);

        void onMoreOptionsClick(ZipRecord record, int position, View view);
    }

    public HistoryRecordAdapter(Context context) {
        this.mContext = context;
    }

    public void setData(List<ZipRecord> records) {
        mRecords.clear();
        mRecords.addAll(records);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_history_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The time text comes from getTimeDescription at bind time, so labels such as minutes-ago
        // only advance when rows are rebound.
        ZipRecord record = mRecords.get(position);
        holder.tvFileName.setText(record.getFileName());
        holder.tvTime.setText(record.getTimeDescription());
        holder.tvFileSize.setText(record.getFormattedFileSize());
        // 失败的记录显示“失败”
        holder.tvStatus.setVisibility(record.isSuccess() ? View.GONE : View.VISIBLE);

        // Listeners are set on every bind and capture this row's record. The position is read
        // again at tap time with getAdapterPosition, which returns -1 if the row was removed in
        // the meantime.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClick(record, holder.getAdapterPosition());
            }
        });
        holder.ivMore.setOnClickListener(v -> {
            if (mListener != null) {
                // The tapped icon is passed along so the caller has the view to anchor a menu to.
                mListener.onMoreOptionsClick(record, holder.getAdapterPosition(), v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mRecords.size();
    }

    /**
     * Looks up the five row views once per inflated row, so binds avoid repeated findViewById
     * calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFileName;
        TextView tvTime;
        TextView tvFileSize;
        TextView tvStatus;
        ImageView ivMore;

        public ViewHolder(View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvStatus = itemView.findViewById(R.id.tv_status);
            ivMore = itemView.findViewById(R.id.iv_more);
        }
    }
}
