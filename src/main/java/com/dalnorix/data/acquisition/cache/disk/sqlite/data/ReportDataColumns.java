/*
 * Describes the report_data_v1 table: its name, a column-to-type map used to build the table, and
 * a content URI derived from the shared authority. The table has an autoincrement _id plus four
 * text columns for type, key, class name and content.
 */
package com.dalnorix.data.acquisition.cache.disk.sqlite.data;

import android.net.Uri;

import com.dalnorix.data.acquisition.cache.disk.sqlite.DataBaseHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link DataBaseColumns} 的实现类，
 * 代表数据的表字段
 */
public class ReportDataColumns extends DataBaseColumns {
    /**
     * 表名
     */
    public static final String TABLE_NAME = "report_data_v1";
    /**
     * 数据类型
     */
    public static final String TYPE = "type";
    /**
     * 数据key
     */
    public static final String KEY = "key";
    /**
     * 数据内容
     */
    public static final String CONTENT = "content";
    /**
     * 任务类
     */
    public static final String CLASS_NAME = "class_name";

    /**
     * Filled by getTableMap; repeated calls overwrite the same five keys, so the map never grows
     * past five entries.
     */
    private final Map<String, String> KEY_MAP = new HashMap<>();

    private Uri CONTENT_URI;


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Map<String, String> getTableMap() {
        KEY_MAP.put("_id", "Integer primary key autoincrement not null");
        KEY_MAP.put(TYPE, "text");
        KEY_MAP.put(KEY, "text");
        KEY_MAP.put(CLASS_NAME, "text");
        KEY_MAP.put(CONTENT, "text");

        return KEY_MAP;
    }


    @Override
    public Uri getContentUri() {
        if(CONTENT_URI == null){
            CONTENT_URI = Uri.parse("content://" + DataBaseHelper.authority
                    + "/" + ReportDataColumns.TABLE_NAME);
        }
        return CONTENT_URI;
    }


}
