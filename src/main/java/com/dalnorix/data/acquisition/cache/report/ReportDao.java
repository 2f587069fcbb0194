/*
 * Stores RequestData records in the report_data_v1 SQLite table as a disk-backed report cache. The
 * constructor finds the ReportDataColumns entry among the registered tables and opens a writable
 * database; if either step fails the database stays null and the cache methods return null or
 * false without touching SQLite. put inserts a row, get(String) and remove(String) match rows by
 * key, and get(int) reads a batch without deleting it, so the caller removes each entry
 * afterwards. The four cache methods are synchronized on the DAO, so calls from several threads
 * run one at a time.
 */
package com.dalnorix.data.acquisition.cache.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalnorix.data.acquisition.cache.disk.sqlite.DataBaseHelper;
import com.dalnorix.data.acquisition.cache.disk.sqlite.data.DataBaseAdapter;
import com.dalnorix.data.acquisition.cache.disk.sqlite.data.DataBaseColumns;
import com.dalnorix.data.acquisition.cache.disk.sqlite.data.ReportDataColumns;
import com.dalnorix.data.acquisition.retry.RequestData;
import com.dalnorix.data.acquisition.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ReportDao implements IReportCache {

    /**
     * Values are read by column name, so the order here does not matter; _id is not read.
     */
    private static String[] projection = new String[]{ReportDataColumns.TYPE,
            ReportDataColumns.KEY, ReportDataColumns.CLASS_NAME, ReportDataColumns.CONTENT};

    private ReportDataColumns reportDataColumns;
    private SQLiteDatabase liteDatabase = null;
    private DataBaseHelper helper = null;

    public ReportDao(Context context) {
        Log.d("-DATA-CACHE-DISK", "ReportDao: start.");
        int columnsNum = DataBaseAdapter.mDataBaseColumns.length;
        for (int i = 0; i < columnsNum; i++) {
            DataBaseColumns columns = DataBaseAdapter.mDataBaseColumns[i];
            // There is no break, so if several entries matched, the last one would be kept.
            if (columns instanceof ReportDataColumns) {
                reportDataColumns = (ReportDataColumns) columns;
            }
        }

        // Without the table description put and remove cannot name the table, so the DAO is left
        // unopened.
        if (reportDataColumns == null) {
            // 找不到表名
            return;
        }

        try {
            helper = new DataBaseHelper(context);
            // Opening may create or upgrade the schema through DataBaseHelper.onCreate or
            // onUpgrade.
            liteDatabase = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return;
        }
        Log.d("-DATA-CACHE-DISK", "ReportDao: success.");
    }

    @Override
    public synchronized List<RequestData> get(int _length) {

        // 数据库读写对象没有初始化，
        if (liteDatabase == null) {
            return null;
        }

        Log.d("-DATA-CACHE-DISK", "getCount:" + _length + " start.");
        // No selection and no ORDER BY are given, so rows come back in whatever order SQLite
        // returns them.
        Cursor cursor = liteDatabase.query(ReportDataColumns.TABLE_NAME,
                projection, null, null, null, null, null);


        if (cursor == null) {
            return null;
        }

        List<RequestData> list = new ArrayList<>();
        // Stops at _length rows or at the end of data: with 5 rows and _length 3 it returns 3;
        // _length 0 gives an empty list, and a negative _length never equals list.size(), so every
        // row is read.
        while (cursor.moveToNext() && list.size() != _length) {
            String key = cursor.getString(cursor.getColumnIndexOrThrow(ReportDataColumns.KEY));
            String type = cursor.getString(cursor.getColumnIndexOrThrow(ReportDataColumns.TYPE));
            String content = cursor.getString(cursor.getColumnIndexOrThrow(ReportDataColumns.CONTENT));
            String clsName = cursor.getString(cursor.getColumnIndexOrThrow(ReportDataColumns.CLASS_NAME));

            RequestData data = new RequestData(type, key, content, clsName);
            data.key = key;
            list.add(data);
        }
        cursor.close();

        Log.d("-DATA-CACHE-DISK", "getCount maxCount:" + _length + " success." + list.size());
        return list;
    }

    @Override
    public synchronized boolean put(String _key, RequestData _data) {
        if (_data == null) {
            return false;
        }
        Log.d("-DATA-CACHE-DISK", "put:" + _key + " start.");

        // 数据
        ContentValues cv = new ContentValues();
        cv.put(ReportDataColumns.KEY, _data.getKey());
        cv.put(ReportDataColumns.TYPE, _data.getType());
        cv.put(ReportDataColumns.CONTENT, _data.getContent());
        cv.put(ReportDataColumns.CLASS_NAME, _data.getClsName());


        // insert also returns -1 on failure, so an unopened database and a failed insert both give
        // false.
        long rowId = -1;
        // 插入数据
        if (liteDatabase != null) {
            rowId = liteDatabase.insert(reportDataColumns.getTableName(), null, cv);
        }

        Log.d("-DATA-CACHE-DISK", "put:" + _key + ",rowId:" + rowId);
        return rowId != -1;
    }

    @Override
    public synchronized RequestData get(String _key) {
        if (_key == null || liteDatabase == null) {
            return null;
        }
        Log.d("-DATA-CACHE-DISK", "get:" + _key + " start.");

        // The key is passed as a bound argument instead of being joined into the SQL text.
        String selection = ReportDataColumns.KEY + "=?";
        String[] selectionArgs = new String[]{"" + _key};

        Cursor cursor = liteDatabase.query(ReportDataColumns.TABLE_NAME,
                projection, selection, selectionArgs, null, null, null);

        RequestData data = null;

        if (cursor == null) {
            return null;
        }
        // Only the first matching row is used; put does no de-duplication, so any other rows with
        // the same key are ignored here.
        while (cursor.moveToNext()) {
            String content = cursor.getString(cursor.getColumnIndexOrThrow(ReportDataColumns.CONTENT));
            String type = cursor.getString(cursor.getColumnIndexOrThrow(ReportDataColumns.TYPE));
            String clsName = cursor.getString(cursor.getColumnIndexOrThrow(ReportDataColumns.CLASS_NAME));
            data = new RequestData(type, _key, content, clsName);
            data.key = _key;
            Log.d("-DATA-CACHE-DISK", "get:" + _key + " success.");
            break;
        }
        cursor.close();

        return data;
    }

    // 删除
    @Override
    public synchronized boolean remove(String key) {
        if (key == null || liteDatabase == null) {
            return false;
        }
        Log.d("-DATA-CACHE-DISK", "remove:" + key + " start.");
        String selection = ReportDataColumns.KEY + "=?";
        String[] selectionArgs = new String[]{"" + key};
        // Deletes every row with this key.
        int num = liteDatabase.delete(reportDataColumns.getTableName(), selection, selectionArgs);
        Log.d("-DATA-CACHE-DISK", "remove:" + key + " success.");
        // delete returns the count of removed rows, never below zero, so this is true even when no
        // row matched.
        return num > -1;
    }

    /**
     * Closing the helper closes the database it opened.
     */
    public void close(){
        if(helper != null){
            helper.close();
        }
    }
}
