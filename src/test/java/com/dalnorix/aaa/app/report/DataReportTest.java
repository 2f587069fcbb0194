/*
 * Creates the report service App.onCreate requested, launches the app and waits for the user
 * centre page, then polls up to 80 seconds for the first n602_a_1 call. Its body is parsed as a
 * JSON array of report nodes. find picks nodes by type and event_type to check a page_created view
 * of page_user_center, carrying the logged-in user and device ids, and a heartbeat view.
 */
package com.dalnorix.aaa.app.report;

import android.content.Intent;

import com.dalnorix.aaa.app.AppRunner;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.backend.OttBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own reports: DataCollector turns its events into report nodes, DataUploader posts them to n602_a_1. */
@RunWith(RobolectricTestRunner.class)
public class DataReportTest {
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
    public void pageViewAndHeartbeatArePostedToTheReportUrl() throws Exception {
        AppRunner runner = new AppRunner(false);
        // App.onCreate asked for its report service; the host creates it, as Android does.
        Intent service = shadowOf(AppRunner.app()).getNextStartedService();
        assertEquals(DataReportService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DataReportService.class, service).create();
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        // The condition never holds, so this only runs the app's loop for two more seconds.
        runner.runUntil(() -> false, 2_000);

        // DataUploader sends what it collected once a minute.
        long deadline = System.currentTimeMillis() + 80_000;
        while (backend.requests("n602_a_1").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        OttBackend.Request post = backend.requests("n602_a_1").get(0);
        assertEquals("POST", post.method);
        JSONArray reports = new JSONArray(post.body);
        JSONObject view = find(reports, "page", "page_created");
        assertNotNull(post.body, view);
        assertEquals("page_user_center", view.getString("page_id"));
        // The report's user_id must equal the nns_user_id sent with the first n215_a_2 login call;
        // Request.get gives the last value sent, "" when absent.
        assertEquals(backend.requests("n215_a_2").get(0).get("nns_user_id"), view.getString("user_id"));
        assertEquals(DeviceInfo.getDeviceId(), view.getString("device_id"));
        assertNotNull(post.body, find(reports, "heartbeat", "view"));
    }

    /**
     * Linear scan returning the first node whose type and event_type both match, or null when none
     * does; optString gives "" for a missing key, so such a node never matches a non-empty
     * argument.
     */
    static JSONObject find(JSONArray reports, String type, String eventType) throws Exception {
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            if (type.equals(r.optString("type")) && eventType.equals(r.optString("event_type"))) {
                return r;
            }
        }
        return null;
    }
}
