/*
 * Base for table descriptions: subclasses give the table name, a column-to-type map and a content
 * Uri. getTableCreateor turns the map into a CREATE TABLE statement, and getSubClasses lists the
 * concrete classes of the instances in DataBaseAdapter.mDataBaseColumns.
 */
package com.dalnorix.data.acquisition.cache.disk.sqlite.data;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Map;

/**
 * 数据库表的描述：表名、字段及其类型
 */
public abstract class DataBaseColumns implements BaseColumns {

    public abstract String getTableName();

    protected abstract Map<String, String> getTableMap();

    public abstract Uri getContentUri();

    /**
     * 建表语句，字段取自 getTableMap
     */
    public String getTableCreateor() {
        // Example: table t with map {a: TEXT, b: INTEGER} gives "CREATE TABLE IF NOT EXISTS t (a
        // TEXT, b INTEGER)". Column order follows the map's iteration order.
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName()).append(" (");
        boolean first = true;
        for (Map.Entry<String, String> entry : getTableMap().entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(entry.getKey()).append(' ').append(entry.getValue());
            first = false;
        }
        return sb.append(")").toString();
    }

    /**
     * 所有表的类，取自 DataBaseAdapter
     */
    @SuppressWarnings("unchecked")
    public static Class<DataBaseColumns>[] getSubClasses() {
        DataBaseColumns[] columns = DataBaseAdapter.mDataBaseColumns;
        // The unchecked cast is needed because Java cannot create a generic array directly.
        Class<DataBaseColumns>[] classes = new Class[columns.length];
        for (int i = 0; i < columns.length; i++) {
            classes[i] = (Class<DataBaseColumns>) columns[i].getClass();
        }
        return classes;
    }
}
