/*
 * Immutable record of one extract or compress run. The two factory methods fill in a unique id and
 * the current time, and the getters supply display text for size and age.
 */
package com.jalbedor.bean;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 解压/压缩记录实体类
 * type 为 1 表示解压记录，2 表示压缩记录；字段由 Gson 直接保存和读取
 */
public class ZipRecord {
    private static long sLastId;

    private long id;
    private int type;
    private String fileName;
    private String filePath;
    private String targetPath;
    private long fileSize;
    private long time;
    private boolean success;

    private ZipRecord(int type, String fileName, String filePath, String targetPath, long fileSize, boolean success) {
        this.id = nextId();
        this.type = type;
        this.fileName = fileName;
        this.filePath = filePath;
        this.targetPath = targetPath;
        this.fileSize = fileSize;
        this.time = System.currentTimeMillis();
        this.success = success;
    }

    /**
     * 以当前毫秒为基础，同一毫秒内创建的记录依次加一，保证 id 唯一
     */
    private static synchronized long nextId() {
        // Example: with a last id of 1000 and a clock of 1000 the next id is 1001; a later clock
        // of 5000 gives 5000. The counter lives only in memory, so after a restart it starts again
        // from the clock.
        sLastId = Math.max(sLastId + 1, System.currentTimeMillis());
        return sLastId;
    }

    public static ZipRecord createExtractRecord(File zipFile, String targetPath, boolean success) {
        return new ZipRecord(1, zipFile.getName(), zipFile.getAbsolutePath(), targetPath, zipFile.length(), success);
    }

    public static ZipRecord createCompressRecord(String fileName, String targetPath, long fileSize, boolean success) {
        // The stored path is the archive inside the target folder; for example "a.zip" in
        // "/x/pack" gives "/x/pack/a.zip".
        return new ZipRecord(2, fileName, new File(targetPath, fileName).getAbsolutePath(), targetPath, fileSize, success);
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFormattedFileSize() {
        if (fileSize <= 0) {
            return "0 B";
        }
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // Picks the unit from the base-1024 logarithm: 1536 bytes gives 1.058, truncated to 1, so
        // 1536/1024 prints as "1.5 KB".
        int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(fileSize / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * 操作时间描述：一分钟内为“刚刚”，一小时内为“N分钟前”，一天内为“N小时前”，更早显示日期
     */
    public String getTimeDescription() {
        // Whole minutes come from integer division: 125 minutes gives "2小时前". A time in the future
        // gives a negative count and shows as "刚刚".
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return minutes / 60 + "小时前";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
    }
}
