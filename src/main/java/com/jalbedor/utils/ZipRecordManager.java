/*
 * Keeps two newest-first lists of ZipRecord, one for extractions and one for compressions, in a
 * single shared instance. Both lists are read from SharedPreferences as JSON once, when the
 * instance is made, and every add, delete or clear changes the list in memory and then writes both
 * lists back. Each list is capped at 30 entries, and readers get copies of the lists.
 */
package com.jalbedor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbedor.bean.ZipRecord;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 压缩记录管理器
 * 使用SharedPreferences持久化记录，最多保存30条记录
 */
public class ZipRecordManager {
    /**
     * Preferences file name; the two keys below each hold one JSON array of records.
     */
    private static final String PREF_NAME = "zip_records";
    private static final String KEY_EXTRACT_RECORDS = "extract_records";
    private static final String KEY_COMPRESS_RECORDS = "compress_records";

    private static ZipRecordManager instance;
    private final SharedPreferences preferences;
    private final Gson gson;
    private List<ZipRecord> extractRecords;
    private List<ZipRecord> compressRecords;

    private ZipRecordManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        gson = new Gson();
        loadRecords();
    }

    /**
     * 获取单例实例
     */
    public static ZipRecordManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ZipRecordManager.class) {
                if (instance == null) {
                    // The application context is kept so the singleton does not hold an Activity
                    // that passed itself in.
                    instance = new ZipRecordManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 从SharedPreferences加载记录
     */
    private void loadRecords() {
        // A missing key yields the empty-string default, which leads to a new empty list below.
        String extractJson = preferences.getString(KEY_EXTRACT_RECORDS, "");
        String compressJson = preferences.getString(KEY_COMPRESS_RECORDS, "");

        // The TypeToken keeps the ArrayList<ZipRecord> element type that erasure would lose, so
        // Gson builds ZipRecord objects rather than maps.
        Type listType = new TypeToken<ArrayList<ZipRecord>>(){}.getType();

        if (!TextUtils.isEmpty(extractJson)) {
            extractRecords = gson.fromJson(extractJson, listType);
        } else {
            extractRecords = new ArrayList<>();
        }

        if (!TextUtils.isEmpty(compressJson)) {
            compressRecords = gson.fromJson(compressJson, listType);
        } else {
            compressRecords = new ArrayList<>();
        }
    }

    /**
     * 保存记录到SharedPreferences
     */
    private void saveRecords() {
        // Both lists are written on every save even when only one has changed; apply updates the
        // in-memory preferences at once and writes the file in the background.
        String extractJson = gson.toJson(extractRecords);
        String compressJson = gson.toJson(compressRecords);

        preferences.edit()
                .putString(KEY_EXTRACT_RECORDS, extractJson)
                .putString(KEY_COMPRESS_RECORDS, compressJson)
                .apply();
    }

    /**
     * 添加解压记录
     */
    public void addExtractRecord(File zipFile, String targetPath, boolean success) {
        ZipRecord record = ZipRecord.createExtractRecord(zipFile, targetPath, success);
        // Index 0 is the newest, so the cap below always drops entries from the end.
        extractRecords.add(0, record); // 添加到列表开头

        // 限制最多30个记录
        if (extractRecords.size() > 30) {
            // Keeps indices 0–29; with 31 entries, the oldest one is dropped. The kept records are
            // copied into a new list, so the dropped one is not held on to.
            extractRecords = new ArrayList<>(extractRecords.subList(0, 30));
        }

        saveRecords();
    }

    /**
     * 添加压缩记录
     */
    public void addCompressRecord(String fileName, String targetPath, long fileSize, boolean success) {
        ZipRecord record = ZipRecord.createCompressRecord(fileName, targetPath, fileSize, success);
        compressRecords.add(0, record); // 添加到列表开头

        // 限制最多30个记录
        if (compressRecords.size() > 30) {
            // Same 30-entry cap as the extract list, keeping the 30 newest.
            compressRecords = new ArrayList<>(compressRecords.subList(0, 30));
        }

        saveRecords();
    }

    /**
     * 获取解压记录列表
     */
    public List<ZipRecord> getExtractRecords() {
        // A shallow copy: callers can reorder or remove entries without touching the stored list,
        // but the ZipRecord objects are shared.
        return new ArrayList<>(extractRecords);
    }

    /**
     * 获取压缩记录列表
     */
    public List<ZipRecord> getCompressRecords() {
        return new ArrayList<>(compressRecords);
    }

    /**
     * 清除所有解压记录
     */
    public void clearExtractRecords() {
        extractRecords.clear();
        // An empty list is saved as an empty JSON array, which loads back as an empty list.
        saveRecords();
    }

    /**
     * 清除所有压缩记录
     */
    public void clearCompressRecords() {
        compressRecords.clear();
        saveRecords();
    }

    /**
     * 删除指定ID的解压记录
     */
    public void deleteExtractRecord(long id) {
        // Removes only the first record with a matching id; when no record matches, nothing is
        // saved.
        for (int i = 0; i < extractRecords.size(); i++) {
            if (extractRecords.get(i).getId() == id) {
                // The break right after removal stops the loop before shifted indices matter and
                // keeps it to one save.
                extractRecords.remove(i);
                saveRecords();
                break;
            }
        }
    }

    /**
     * 删除指定ID的压缩记录
     */
    public void deleteCompressRecord(long id) {
        for (int i = 0; i < compressRecords.size(); i++) {
            if (compressRecords.get(i).getId() == id) {
                compressRecords.remove(i);
                saveRecords();
                break;
            }
        }
    }
}
