/*
 * Launches the app and reads back every JSON array posted to bigdata. Posts must include a
 * heartbeat and a performance record for page_user_center, and the page's ready_page and
 * loaded_page events together in one post. Session and start records must carry the user id sent
 * on n215_a_2. The SDK's content provider must hold a session id that matches a posted record.
 * records flattens all posts into one list on each call, and record searches that list.
 */
package com.dalnorix.aaa.app.bigData;

import android.database.Cursor;
import android.net.Uri;

import com.dalnorix.aaa.app.AppRunner;
import com.dalnorix.backend.OttBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The big-data SDK, fed by BigDataCollector from the app's events, posts its records to the N1 big_data_interface. */
@RunWith(RobolectricTestRunner.class)
public class BigDataReportTest {
    private OttBackend backend;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void sessionStartupPageAndHeartbeatReachTheBigDataUrl() throws Exception {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        // The heartbeat comes once a minute of app time; records go up one post at a time.
        boolean ok = runner.runUntil(() -> record("heartbeat", "page_id", "page_user_center") != null
                && record("performance", "p_event_source", "page_user_center") != null, 900_000);
        assertTrue(records().toString(), ok);

        // The page's ready and loaded times go up together in one post.
        JSONArray page = null;
        // Keeps the last post whose first record comes from page_user_center; if none does, page
        // stays null and the length check throws.
        for (OttBackend.Request r : backend.requests("bigdata")) {
            JSONArray list = new JSONArray(r.body);
            if ("page_user_center".equals(list.getJSONObject(0).optString("p_event_source"))) {
                page = list;
            }
        }
        assertEquals(2, page.length());
        assertEquals("ready_page", page.getJSONObject(0).getString("p_event_name"));
        assertEquals("loaded_page", page.getJSONObject(1).getString("p_event_name"));
        JSONObject loaded = page.getJSONObject(1);
        assertEquals("stb", loaded.getString("client_type"));
        String user = loaded.getString("user_id");
        // The records' user_id must equal the nns_user_id of the first n215_a_2 request.
        assertEquals(backend.requests("n215_a_2").get(0).get("nns_user_id"), user);
        assertTrue(runner.runUntil(() -> record("session", "user_id", user) != null && record("start", "user_id", user) != null, 900_000));
        // Other apps read the app's session from the SDK's provider.
        Set<String> sessions = new HashSet<>();
        for (JSONObject r : records()) {
            sessions.add(r.optString("session_id"));
        }
        // Queries the global table of the SDK's provider; its session_id must start with u and
        // match a session_id seen in the posts.
        try (Cursor global = AppRunner.app().getContentResolver().query(Uri.parse("content://com.dalnorix.GDProvider/global"), null, null, null, null)) {
            assertTrue(global.moveToFirst());
            String session = global.getString(global.getColumnIndex("session_id"));
            assertTrue(session, session.startsWith("u") && sessions.contains(session));
        }
    }

    /**
     * Returns the first record of that log type whose key equals value; optString yields an empty
     * string for a missing key, which only matches an empty value.
     */
    private JSONObject record(String logType, String key, String value) {
        for (JSONObject r : records()) {
            if (logType.equals(r.optString("log_type")) && value.equals(r.optString(key))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Rebuilt from all bigdata requests on each call, so polling sees posts as they arrive.
     */
    private List<JSONObject> records() {
        List<JSONObject> all = new ArrayList<>();
        for (OttBackend.Request r : backend.requests("bigdata")) {
            try {
                JSONArray list = new JSONArray(r.body);
                for (int i = 0; i < list.length(); i++) {
                    all.add(list.getJSONObject(i));
                }
            } catch (Exception e) {
                // A body that is not a JSON array of objects fails the test, with that body as the
                // message.
                throw new AssertionError(r.body, e);
            }
        }
        return all;
    }
}
