/*
 * Shows the entries of one ZIP archive as RecyclerView rows, each with its name, its folder inside
 * the archive, its size and a thumbnail. setData swaps in a new archive and entry list, emptying
 * the thumbnail cache first. onBindViewHolder fills the text fields and then calls setThumbnail,
 * which either reuses a cached bitmap or starts a background thread that decodes an image or grabs
 * a video frame from the archive. Results are posted back to the row's ImageView on the main
 * thread. The row's view tag and the captured archive reference keep a result from landing on a
 * recycled row or in the cache of a newer archive.
 */
package com.jalbedor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipPreviewAdapter extends RecyclerView.Adapter<ZipPreviewAdapter.ViewHolder> {

    private Context mContext;
    private List<ZipEntry> mEntries = new ArrayList<>();
    /**
     * Archive the current entries come from; loader threads capture it when they start and compare
     * it again before caching, so a setData call in between keeps their bitmaps out of the cache.
     */
    private File mZipFile;
    
    // 缩略图缓存，后台线程也会写入
    private Map<String, Bitmap> mThumbnailCache = new ConcurrentHashMap<>();

    public ZipPreviewAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Empties the cache before replacing the archive, so a bitmap cached for an entry name in the
     * old archive is never shown for a same-named entry in the new one; a null list leaves the
     * adapter empty.
     */
    public void setData(File zipFile, List<ZipEntry> entries) {
        // 清除旧的缩略图缓存
        clearThumbnailCache();
        
        mZipFile = zipFile;
        mEntries.clear();
        if (entries != null) {
            mEntries.addAll(entries);
        }
        notifyDataSetChanged();
    }
    
    // 清除缩略图缓存
    public void clearThumbnailCache() {
        // Recycles each bitmap that is not already recycled, then empties the map, so the next
        // bind of any row goes through setThumbnail's loading path again.
        for (Bitmap bitmap : mThumbnailCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        mThumbnailCache.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_zip_preview, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row shows the name, folder and size of the entry at this position, then hands the
        // ImageView to setThumbnail.
        ZipEntry entry = mEntries.get(position);

        // 获取文件名称（不包含路径）
        String fileName = getFileName(entry.getName());
        holder.tvFileName.setText(fileName);

        // 获取文件路径（压缩包内的相对路径）
        String filePath = getFilePath(entry.getName());
        holder.tvFilePath.setText("保存路径：" + filePath);

        // 获取文件大小
        long size = entry.getSize();
        // ZipEntry.getSize returns -1 when the size is unknown, which shows "未知"; a size of 0
        // reaches formatFileSize and shows "0KB".
        String sizeStr = size >= 0 ? formatFileSize(size) : "未知";
        holder.tvFileSize.setText("文件大小：" + sizeStr);

        // 设置文件缩略图
        setThumbnail(holder.ivFileThumbnail, entry);
    }

    /**
     * For "photos/2020/a.jpg" this returns "a.jpg"; a name with no slash comes back whole, and a
     * folder entry such as "photos/" gives an empty string.
     */
    private String getFileName(String entryName) {
        // 获取最后一个斜杠后面的字符串作为文件名
        int lastSlash = entryName.lastIndexOf('/');
        if (lastSlash >= 0) {
            return entryName.substring(lastSlash + 1);
        } else {
            return entryName;
        }
    }

    /**
     * Keeps the trailing slash: "photos/2020/a.jpg" gives "photos/2020/", and an entry at the
     * archive root such as "a.jpg" gives "/".
     */
    private String getFilePath(String entryName) {
        // 获取最后一个斜杠前面的字符串作为路径
        int lastSlash = entryName.lastIndexOf('/');
        if (lastSlash >= 0) {
            return entryName.substring(0, lastSlash + 1);
        } else {
            return "/";
        }
    }

    /**
     * Sizes of 0 or less return "0KB" without calling Formatter; the manual branch runs only if
     * Formatter throws.
     */
    private String formatFileSize(long size) {
        if (size <= 0) return "0KB";
        
        // 使用 Formatter 类来格式化文件大小
        try {
            return Formatter.formatFileSize(mContext, size);
        } catch (Exception e) {
            // 如果 Formatter 不可用，使用手动计算
            DecimalFormat df = new DecimalFormat("#.##");
            float fileSize;
            String unit;
            
            // Divides by the largest power of 1024 below the size and formats with at most two
            // decimals, e.g. 1536 gives 1.5 and "1.5KB", and 5,000,000 gives about 4.77 and
            // "4.77MB".
            if (size < 1024L) {
                fileSize = size;
                unit = "B";
            } else if (size < 1024L * 1024L) {
                fileSize = (float) size / 1024;
                unit = "KB";
            } else if (size < 1024L * 1024L * 1024L) {
                fileSize = (float) size / (1024 * 1024);
                unit = "MB";
            } else {
                fileSize = (float) size / (1024 * 1024 * 1024);
                unit = "GB";
            }
            
            return df.format(fileSize) + unit;
        }
    }

    /**
     * Picks the loader by lower-cased file extension: image and video extensions get a cached or
     * background-loaded bitmap, and any other extension gets only the type icon. While a bitmap
     * loads, the row shows the type icon, so a recycled row never keeps the previous entry's
     * picture.
     */
    private void setThumbnail(final ImageView imageView, final ZipEntry entry) {
        final String fileName = entry.getName().toLowerCase();
        // 记下本行当前的条目和压缩包，行被复用或换了压缩包后，旧线程的结果不再使用
        imageView.setTag(entry);
        // Captured on the main thread so the worker reads the archive this row was bound for, even
        // if setData replaces mZipFile while it runs.
        final File zip = mZipFile;
        
        // 图片文件 - 异步加载图片缩略图
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || 
            fileName.endsWith(".png") || fileName.endsWith(".gif") || 
            fileName.endsWith(".webp")) {
            // 使用图片文件路径作为缓存key
            final String cacheKey = "img_" + entry.getName();
            // On a cache hit the bitmap is shown at once and no thread is started.
            Bitmap cachedBitmap = mThumbnailCache.get(cacheKey);
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap);
            } else {
                // 先显示默认图标
                setDefaultIcon(imageView, fileName);
                
                // 重新打开zip文件获取图片缩略图
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each thread opens its own ZipFile on the archive it was started for, and
                        // both are closed after reading, also when reading fails.
                        try (ZipFile zipFile = new ZipFile(zip);
                             InputStream inputStream = zipFile.getInputStream(entry)) {
                            
                            // 解码图片并缩放以节省内存
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes at one eighth of the width and height, about 1/64 of the
                            // pixels, e.g. a 4000x3000 photo becomes 500x375.
                            options.inSampleSize = 8;
                            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                            
                            // Caches only while the adapter still points at the same archive
                            // object; a bitmap decoded for a replaced archive is still posted to
                            // the row below, where the tag check decides whether it is shown.
                            if (bitmap != null && zip == mZipFile) {
                                // 缓存缩略图
                                mThumbnailCache.put(cacheKey, bitmap);
                            }
                            
                            // 在主线程中更新UI
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Compares the tag by identity with the entry this thread was
                                    // started for; once the row has been rebound to another entry,
                                    // the result is dropped so it cannot overwrite the newer row's
                                    // image.
                                    if (imageView.getTag() != entry) {
                                        return;
                                    }
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        setDefaultIcon(imageView, fileName);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // 加载失败时显示默认图标
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (imageView.getTag() == entry) {
                                        setDefaultIcon(imageView, fileName);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        // 视频文件 - 提取真实的视频截图
        else if (fileName.endsWith(".mp4") || fileName.endsWith(".3gp") || 
                 fileName.endsWith(".mkv") || fileName.endsWith(".webm") || 
                 fileName.endsWith(".avi") || fileName.endsWith(".mov")) {
            // 先尝试从缓存获取
            final String cacheKey = "vid_" + entry.getName();
            Bitmap cachedBitmap = mThumbnailCache.get(cacheKey);
            if (cachedBitmap != null) {
                imageView.setImageBitmap(cachedBitmap);
            } else {
                // 先显示默认图标
                setDefaultIcon(imageView, fileName);
                // 在后台线程中提取视频截图
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 创建临时文件来保存视频
                        File tempFile = null;
                        try {
                            // 创建临时目录
                            File tempDir = new File(mContext.getCacheDir(), "temp_videos");
                            if (!tempDir.exists()) {
                                tempDir.mkdirs();
                            }
                            
                            // 临时文件名以条目的文件名结尾
                            String tempFileName = getFileName(entry.getName());
                            // Each thread gets its own new file in temp_videos, so two entries of
                            // the same name never share a copy.
                            tempFile = File.createTempFile("vid_", "_" + tempFileName, tempDir);
                            
                            // 从ZIP文件中提取视频到临时文件
                            try (ZipFile zipFile = new ZipFile(zip);
                                 InputStream inputStream = zipFile.getInputStream(entry);
                                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                                // Streams the entry out of the archive in 8 KB chunks, so the
                                // whole video is never held in memory.
                                byte[] buffer = new byte[8192];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    fos.write(buffer, 0, bytesRead);
                                }
                            }
                            
                            // 使用MediaMetadataRetriever提取视频截图
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            final Bitmap bitmap;
                            try {
                                // The retriever is given the path of the extracted copy, because
                                // the entry only exists as a stream inside the archive.
                                retriever.setDataSource(tempFile.getAbsolutePath());
                                // 获取视频的第1秒的帧作为截图
                                bitmap = retriever.getFrameAtTime(1000000); // 1000000微秒 = 1秒
                            } finally {
                                retriever.release();
                            }
                            
                            if (bitmap != null && zip == mZipFile) {
                                // 缓存缩略图
                                mThumbnailCache.put(cacheKey, bitmap);
                            }
                            
                            // 在主线程中更新UI
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (imageView.getTag() != entry) {
                                        return;
                                    }
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        setDefaultIcon(imageView, fileName);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // 提取失败时显示默认图标
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (imageView.getTag() == entry) {
                                        setDefaultIcon(imageView, fileName);
                                    }
                                }
                            });
                        } finally {
                            // 删除临时文件
                            if (tempFile != null && tempFile.exists()) {
                                // Runs whether extraction succeeded or not, so each thread removes
                                // its own copy once the frame has been taken or the attempt
                                // failed.
                                tempFile.delete();
                            }
                        }
                    }
                }).start();
            }
        }
        // 其他文件类型 - 使用对应图标
        else {
            // Non-media entries never start a thread and only get the icon matching their type
            // code.
            setDefaultIcon(imageView, fileName);
        }
    }
    
    private void setDefaultIcon(ImageView imageView, String fileName) {
        // Maps the code returned by FileTypeUtils.getFileType to a drawable: 1 image, 2 video, 3
        // audio, 4 document, 5 zip, 6 pdf; any other code also uses the document icon.
        int fileType = FileTypeUtils.getFileType(fileName);
        switch (fileType) {
            case 1:
                imageView.setImageResource(R.drawable.ic_image_file);
                break;
            case 2:
                imageView.setImageResource(R.drawable.ic_video_file);
                break;
            case 3:
                imageView.setImageResource(R.drawable.ic_audio_file);
                break;
            case 4:
                imageView.setImageResource(R.drawable.ic_document_file);
                break;
            case 5:
                imageView.setImageResource(R.drawable.ic_zip_file);
                break;
            case 6:
                imageView.setImageResource(R.drawable.ic_pdf);
                break;
            default:
                imageView.setImageResource(R.drawable.ic_document_file);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the copy held in mEntries, so later changes to the list passed to setData do not
        // change the row count.
        return mEntries.size();
    }

    /**
     * Looks up the four row views once per inflated layout, so binding a recycled row only sets
     * their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFileThumbnail;
        TextView tvFileName;
        TextView tvFilePath;
        TextView tvFileSize;

        public ViewHolder(View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFilePath = itemView.findViewById(R.id.tv_file_path);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            ivFileThumbnail = itemView.findViewById(R.id.iv_file_thumbnail);
        }
    }
}
