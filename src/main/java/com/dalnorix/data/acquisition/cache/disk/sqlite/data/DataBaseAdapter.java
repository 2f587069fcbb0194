package com.dalnorix.data.acquisition.cache.disk.sqlite.data;

/**
 * 数据库适配
 */
public class DataBaseAdapter {

    /**
     * 所有表的instance
     */
    public static final DataBaseColumns[] mDataBaseColumns = new DataBaseColumns[]{new ReportDataColumns()
    };

}
