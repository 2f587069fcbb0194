/*
 * Launches the app with both big_data_interface params cleared on the backend. It then reads the
 * SDK's SQLite store from disk until session, start, performance and heartbeat records are all
 * queued, and checks that nothing reached the bigdata endpoint.
 */
package com.dalnorix.aaa.app.bigData;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalnorix.aaa.app.AppRunner;
import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertTrue;

/** Without a big_data_interface url the SDK sends nothing and keeps its records queued in its store. */
@RunWith(RobolectricTestRunner.class)
public class BigDataNoUrlTest {
    private OttBackend backend;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        // Both keys are set to null before start, so the app gets neither url.
        backend.setParam("report.big_data_interface", null);
        backend.setParam("terminal.big_data_interface", null);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void recordsStayQueuedWithoutReportUrl() throws Exception {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        // containsAll also passes when other types are queued; the 120_000 limit leaves room for
        // the heartbeat, which comes about once a minute.
        boolean ok = runner.runUntil(() -> queued().containsAll(Arrays.asList("session", "start", "performance", "heartbeat")), 120_000);
        assertTrue(queued().toString(), ok);
        assertTrue(backend.requests("bigdata").isEmpty());
    }

    /** The log types of the rows in the SDK's queue table. */
    private static Set<String> queued() {
        Set<String> types = new HashSet<>();
        // Reopened read-only on every poll and closed by try-with-resources, so each call sees the
        // rows present at that moment.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(AppRunner.app().getDatabasePath("database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT type FROM report_data_v1", null)) {
            while (rows.moveToNext()) {
                types.add(rows.getString(0));
            }
        }
        return types;
    }
}
