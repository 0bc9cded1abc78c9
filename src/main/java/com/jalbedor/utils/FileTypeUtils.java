/*
 * Maps a file name to a numeric type by its lower-cased extension, maps a type to an icon, and
 * maps a name to a MIME type; all name-based lookups share getExtension.
 */
package com.jalbedor.utils;

import android.webkit.MimeTypeMap;

import com.jalbedor.R;

import java.util.Arrays;
import java.util.List;

/**
 * 文件类型工具：1图片，2视频，3音频，4文档，5压缩包，6PDF，0其他
 */
public class FileTypeUtils {
    /**
     * The lists hold lower-case extensions only, matching what getExtension returns.
     */
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov", "flv", "wmv");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "aac", "flac", "ogg", "m4a", "amr", "wma");
    private static final List<String> DOCUMENT = Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf");
    private static final List<String> ARCHIVE = Arrays.asList("zip", "rar", "7z", "tar", "gz");

    /**
     * Checks the lists in order with exact matches: "Photo.JPG" gives 1, "backup.tar.gz" gives 5
     * from "gz", and "README" gives 0.
     */
    public static int getFileType(String fileName) {
        String extension = getExtension(fileName);
        if (IMAGE.contains(extension)) {
            return 1;
        } else if (VIDEO.contains(extension)) {
            return 2;
        } else if (AUDIO.contains(extension)) {
            return 3;
        } else if (DOCUMENT.contains(extension)) {
            return 4;
        } else if (ARCHIVE.contains(extension)) {
            return 5;
        } else if ("pdf".equals(extension)) {
            return 6;
        }
        return 0;
    }

    public static String getMimeType(String fileName) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileName));
        return mimeType != null ? mimeType : "*/*";
    }

    /**
     * 文件类型对应的图标，7 为文件夹
     */
    public static int getIconRes(int fileType) {
        switch (fileType) {
            case 1:
                return R.drawable.ic_image_file;
            case 2:
                return R.drawable.ic_video_file;
            case 3:
                return R.drawable.ic_audio_file;
            case 5:
                return R.drawable.ic_zip_file;
            case 6:
                return R.drawable.ic_pdf;
            case 7:
                return R.drawable.ic_folder;
            // Documents (4) and other files (0) share this icon.
            default:
                return R.drawable.ic_document_file;
        }
    }

    private static String getExtension(String fileName) {
        // Only the part after the last dot counts, so ".bashrc" yields "bashrc" and a trailing dot
        // yields an empty string.
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot + 1).toLowerCase() : "";
    }
}
