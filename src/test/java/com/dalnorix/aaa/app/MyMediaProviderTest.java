/*
 * Uses the app's media-list content provider as a CP app would, under one base URI per cp id. The
 * list paths are play and collection, and play/<cp_video_id> names a single record. Each test
 * launches the app, waits for the user centre page and lets it settle. It then inserts, queries
 * and deletes through the ContentResolver, checking both the rows the provider answers and the add
 * and delete requests the local backend receives. Local changes show at once, while the server
 * calls follow asynchronously, so every backend check waits with runUntil.
 */
package com.dalnorix.aaa.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A CP app keeps its play history and favourites in the user centre through MyMediaProvider. */
@RunWith(RobolectricTestRunner.class)
public class MyMediaProviderTest {
    /**
     * Authority, then the cp id segment; every URI in these tests is built on it.
     */
    private static final String BASE = "content://com.dalnorix.aaa.app.medialist/cp_a/";
    private OttBackend backend;
    private AppRunner runner;
    private ContentResolver resolver;

    @Before
    public void startApp() {
        backend = new OttBackend(18090);
        backend.start();
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        // A condition that never holds makes runUntil a fixed 3 s run of the looper, letting
        // startup work finish before the provider is used.
        runner.runUntil(() -> false, 3_000);
        resolver = AppRunner.app().getContentResolver();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Builds one record with a fixed create time, a duration of 6300, an image URL on the local
     * backend and a small JSON cp_data. Only the id, name and position vary between calls.
     */
    private static ContentValues media(String cpVideoId, String name, long position) {
        ContentValues v = new ContentValues();
        v.put("create_time", 1700000000000L);
        v.put("name", name);
        v.put("cp_video_id", cpVideoId);
        v.put("last_position", position);
        v.put("duration", 6300L);
        v.put("url", "http://127.0.0.1:18090/img/" + cpVideoId + "_v.png");
        v.put("cp_id", "cp_a");
        v.put("cp_data", "{\"ep\":3}");
        return v;
    }

    /** The rows the provider answers for path, each as "column=value" joined by ";", or null for no cursor. */
    private List<String> rows(String path) {
        // try-with-resources skips close on a null resource, so the null cursor can be reported as
        // null instead of an empty list.
        try (Cursor c = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            if (c == null) {
                return null;
            }
            List<String> rows = new ArrayList<>();
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (String col : new String[]{"cp_video_id", "name", "last_position", "duration", "cp_id", "cp_data"}) {
                    // Each column is read with getString, so numbers come back as text; for
                    // example, last_position 1200 becomes "last_position=1200".
                    sb.append(col).append('=').append(c.getString(c.getColumnIndex(col))).append(';');
                }
                rows.add(sb.toString());
            }
            return rows;
        }
    }

    @Test
    public void historyAndFavouritesAreKeptAndSynced() {
        Uri play = Uri.parse(BASE + "play");
        // Insert answers the list URI itself rather than a per-row URI, and the record can be read
        // back at once by its cp_video_id.
        assertEquals(play, resolver.insert(play, media("cpv1", "山间来信", 1200L)));
        String row = "cp_video_id=cpv1;name=山间来信;last_position=1200;duration=6300;cp_id=cp_a;cp_data={\"ep\":3};";
        assertEquals(Arrays.asList(row), rows("play/cpv1"));

        // The add goes out as n40_a_5, carrying the video id, the position as nns_played_time_len,
        // and the cp id.
        assertTrue(runner.runUntil(() -> !backend.requests("n40_a_5").isEmpty(), 10_000));
        OttBackend.Request added = backend.requests("n40_a_5").get(0);
        assertEquals("cpv1", added.get("nns_video_id"));
        assertEquals("1200", added.get("nns_played_time_len"));
        assertEquals("cp_a", added.get("nns_cp_id"));
        // after the server's list came back, the record is still there, now with its server id
        runner.runUntil(() -> false, 2_000);
        assertEquals(Arrays.asList(row), rows("play"));

        // Delete on the record URI with the video id as selection answers 0, and the row is gone
        // from the list straight away. The server delete follows, carrying a playlist id that
        // starts with "c".
        assertEquals(0, resolver.delete(Uri.parse(BASE + "play/cpv1"), "cpv1", null));
        assertEquals(0, rows("play").size());
        assertTrue(runner.runUntil(() -> !backend.requests("n40_a_6").isEmpty(), 10_000));
        assertTrue(backend.requests("n40_a_6").get(0).get("nns_playlist_id").startsWith("c"));

        Uri fav = Uri.parse(BASE + "collection");
        // A favourite keeps its position of 0 but reads back with duration 0, although 6300 was
        // put in.
        assertEquals(fav, resolver.insert(fav, media("cpv2", "星河远航", 0L)));
        assertEquals(Arrays.asList("cp_video_id=cpv2;name=星河远航;last_position=0;duration=0;cp_id=cp_a;cp_data={\"ep\":3};"),
                rows("collection"));
        // Favourites go upstream as n40_a_2, not as the history add.
        assertTrue(runner.runUntil(() -> !backend.requests("n40_a_2").isEmpty(), 10_000));
        assertEquals("cpv2", backend.requests("n40_a_2").get(0).get("nns_video_id"));
    }

    @Test
    public void aDeleteTheServerRefusesKeepsTheOtherRecords() {
        Uri play = Uri.parse(BASE + "play");
        resolver.insert(play, media("cpv1", "山间来信", 1200L));
        // The first add is waited for and allowed to settle before the second insert, so the two
        // adds reach the server one after the other.
        assertTrue(runner.runUntil(() -> backend.requests("n40_a_5").size() == 1, 10_000));
        runner.runUntil(() -> false, 2_000);
        resolver.insert(play, media("cpv2", "星河远航", 300L));
        assertTrue(runner.runUntil(() -> backend.requests("n40_a_5").size() >= 2, 10_000));
        runner.runUntil(() -> false, 2_000);

        // The backend refuses the user who made the adds. After that refused delete, cpv1 is gone
        // and cpv2 is the one row still listed.
        backend.refuseUser(backend.requests("n40_a_5").get(0).get("nns_user_id"));
        assertEquals(0, resolver.delete(Uri.parse(BASE + "play/cpv1"), "cpv1", null));
        assertTrue(runner.runUntil(() -> !backend.requests("n40_a_6").isEmpty(), 10_000));
        runner.runUntil(() -> false, 2_000);
        assertEquals(1, rows("play").size());
        assertTrue(rows("play").get(0).startsWith("cp_video_id=cpv2;"));
    }

    @Test
    public void wrongUrisAndUnknownVideosChangeNothing() {
        // Insert on a record URI or an unknown path answers null, a query for an unplayed video
        // gives no cursor, and delete on the list URI answers -1.
        assertNull(resolver.insert(Uri.parse(BASE + "play/cpv1"), media("cpv1", "山间来信", 10L)));
        assertNull(resolver.insert(Uri.parse(BASE + "bookmarks"), media("cpv1", "山间来信", 10L)));
        assertNull(rows("play/never_played"));
        assertEquals(-1, resolver.delete(Uri.parse(BASE + "play"), "cpv1", null));
        assertEquals(0, rows("play").size());
        // After two seconds, no add or delete has been sent for any of these calls.
        runner.runUntil(() -> false, 2_000);
        assertTrue(backend.requests("n40_a_5").isEmpty());
        assertTrue(backend.requests("n40_a_6").isEmpty());
    }
}
