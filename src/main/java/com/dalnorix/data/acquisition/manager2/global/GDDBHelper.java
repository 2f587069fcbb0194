/*
 * SQLiteOpenHelper for the local bigdata.db database at schema version 1, which creates the single
 * global table on first open.
 */
package com.dalnorix.data.acquisition.manager2.global;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GDDBHelper extends SQLiteOpenHelper {
    protected static final String DB_NAME = "bigdata.db";
    protected static final int DB_VERTION = 1;
    protected static final String TABLE_NAME ="global";

    /**
     * if not exists makes the statement harmless to re-run; the column names match the keys
     * GlobalDetect reads and writes through the provider.
     */
    protected final String CREATE_TABLE_GLOBAL = "create table if not exists global(id integer primary key, " +
            "user_id TEXT, session_id TEXT, last_action_time integer, " +
            "main_apk_version TEXT, page_sid TEXT, page_id TEXT, event_source TEXT)";

    public GDDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERTION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_GLOBAL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
