/*
 * Wraps a File for a file list, adding a selection flag, a type code, an optional MIME type and an
 * optional thumbnail path. The type code comes from the name once, at construction, and is changed
 * after that only by setFileType. Name, path, size, formatted size and URI are all read from the
 * File on each call, so they follow changes on disk.
 */
package com.jalbedor.bean;

import android.net.Uri;

import com.jalbedor.utils.FileTypeUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件项实体类
 * 表示文件管理器中的一个文件或文件夹
 */
public class FileItem {
    private File mFile;
    private boolean mIsSelected;
    private int mFileType;
    private String mMimeType;
    private String mThumbnailPath;

    /**
     * 创建文件项
     * @param file 文件对象
     */
    public FileItem(File file) {
        this.mFile = file;
        this.mIsSelected = false;
        // Only the name is passed, so the type comes from the extension and does not depend on the
        // file's contents or on whether it exists.
        this.mFileType = FileTypeUtils.getFileType(file.getName());
    }

    /**
     * 获取文件对象
     * @return 文件对象
     */
    public File getFile() {
        return mFile;
    }

    /**
     * 获取文件名称
     * @return 文件名称
     */
    public String getFileName() {
        return mFile.getName();
    }

    /**
     * 获取文件路径
     * @return 文件路径
     */
    public String getFilePath() {
        return mFile.getAbsolutePath();
    }

    /**
     * 获取文件大小
     * @return 文件大小（字节）
     */
    public long getFileSize() {
        // File.length gives 0 for a missing file, so getFormattedFileSize shows "0 B" for it.
        return mFile.length();
    }

    /**
     * 检查文件是否被选中
     * @return true表示被选中，false表示未被选中
     */
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * 设置文件选中状态
     * @param selected 选中状态
     */
    public void setSelected(boolean selected) {
        this.mIsSelected = selected;
    }

    /**
     * 获取文件类型
     * @return 文件类型
     */
    public int getFileType() {
        return mFileType;
    }

    /**
     * 设置文件类型
     * @param fileType 文件类型
     */
    public void setFileType(int fileType) {
        this.mFileType = fileType;
    }

    /**
     * 获取文件MIME类型
     * @return MIME类型
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * 设置文件MIME类型
     * @param mimeType MIME类型
     */
    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    /**
     * 获取缩略图路径
     * @return 缩略图路径
     */
    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    /**
     * 设置缩略图路径
     * @param thumbnailPath 缩略图路径
     */
    public void setThumbnailPath(String thumbnailPath) {
        this.mThumbnailPath = thumbnailPath;
    }

    /**
     * 获取格式化后的文件大小
     * @return 格式化后的文件大小
     */
    public String getFormattedFileSize() {
        if (mFile.isDirectory()) {
            return "";
        }
        
        long size = getFileSize();
        if (size <= 0) {
            return "0 B";
        }
        
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // Finds how many times 1024 fits in the size by taking log base 1024 and truncating, e.g.
        // 1536 gives 1.058, which becomes 1, so 1536/1024 = 1.5 prints as "1.5 KB", while 1023
        // stays in group 0 and prints as "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        
        DecimalFormat df = new DecimalFormat("#,##0.#");
        return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * 获取文件的URI
     * @return 文件的URI
     */
    public Uri getUri() {
        // Builds a file: scheme URI from the absolute path of the wrapped File.
        return Uri.fromFile(mFile);
    }
}
