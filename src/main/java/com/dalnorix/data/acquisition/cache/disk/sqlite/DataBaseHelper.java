/*
 * Opens the SQLite file database.db at schema version 17 and builds its schema from every table
 * class returned by DataBaseColumns.getSubClasses(). Each table class is created by reflection;
 * its table name feeds DROP TABLE and its getTableCreateor() text is run as the create statement.
 * An upgrade to version 17 drops and recreates all tables, so stored rows are lost. Building a
 * helper also fills the shared static authority, which content URIs elsewhere read.
 */
package com.dalnorix.data.acquisition.cache.disk.sqlite;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dalnorix.data.acquisition.cache.disk.sqlite.data.DataBaseColumns;

public class DataBaseHelper extends SQLiteOpenHelper {

    public final static String DATABASE_NAME = "database.db";

    /**
     * Raising this runs onUpgrade, but only a target version of 17 is handled there; any other
     * target leaves existing tables as they are.
     */
    public final static int DATABASE_VERSION = 17;

    // 内容提供者authority，默认为应用名称
    public static String authority = "";


    private final static String TAG = DataBaseHelper.class.getSimpleName();

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        if (TextUtils.isEmpty(authority)) {
            authority = getAppName(context);
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate.");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade oldVersion:" + oldVersion + ",newVersion:" + newVersion);
        // Dispatch looks only at the target version, whatever oldVersion is; every target other
        // than 17 falls to default and does nothing.
        switch (newVersion) {
            default:
                break;
            case 17:
                // Drop first so createTable starts with no tables; both loops catch per table, so
                // one failing class is logged and the rest still run.
                dropTable(db);
                createTable(db);
                break;
        }
    }


    /**
     * 删除所有的表
     *
     * @param db the db
     */
    public void dropTable(SQLiteDatabase db) {
        Class<DataBaseColumns>[] dbColumnsClassArray = DataBaseColumns.getSubClasses();
        for (int i = 0; i < dbColumnsClassArray.length; i++) {
            try {
                // newInstance needs an accessible no-argument constructor; a class without one
                // throws here and is skipped.
                DataBaseColumns dbColumns = dbColumnsClassArray[i].newInstance();
                db.execSQL("DROP TABLE IF EXISTS " + dbColumns.getTableName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 创建所有的表
     *
     * @param db the db
     */
    public void createTable(SQLiteDatabase db) {
        Class<DataBaseColumns>[] dbColumnsClassArray = DataBaseColumns.getSubClasses();
        for (int i = 0; i < dbColumnsClassArray.length; i++) {
            try {
                DataBaseColumns dbColumns = dbColumnsClassArray[i].newInstance();
                db.execSQL(dbColumns.getTableCreateor());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the application's label resource to its string; on any failure, such as no label
     * resource, it falls back to the fixed name returned at the end.
     */
    private String getAppName(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            int labelRes = pi.applicationInfo.labelRes;
            return ctx.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "com.report";
    }
}
