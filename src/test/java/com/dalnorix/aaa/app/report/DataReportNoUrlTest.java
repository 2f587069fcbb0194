/*
 * Removes report_statistic_report_url from the n1_a_1 settings, starts the report service by hand
 * and opens the user centre. It then checks that the reports cached under CACHE_ID_REPORT_DATA
 * empty out within 80 seconds while the backend never sees a report request.
 */
package com.dalnorix.aaa.app.report;

import android.content.Intent;

import com.dalnorix.aaa.app.AppRunner;
import com.dalnorix.aaa.app.CommonCacheId;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.cache.XulCacheCenter;
import com.dalnorix.xulapp.cache.XulCacheDomain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Without the N1 setting report_statistic_report_url the collected reports are dropped, not sent. */
@RunWith(RobolectricTestRunner.class)
public class DataReportNoUrlTest {
    private OttBackend backend;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        // A null value removes the key, so the entry reply leaves the setting out; the XML entry
        // reply never lists an n602_a_1 url either.
        backend.setParam("report.report_statistic_report_url", null);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void reportsAreDroppedWhenNoReportUrlIsSet() throws Exception {
        AppRunner runner = new AppRunner(false);
        Intent service = shadowOf(AppRunner.app()).getNextStartedService();
        // Robolectric only records startService, so the service App.onCreate asked for is created
        // here from that intent.
        Robolectric.buildService(DataReportService.class, service).create();
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        XulCacheDomain reports = XulCacheCenter.getCacheDomain(CommonCacheId.CACHE_ID_REPORT_DATA);
        // At least four reports must be cached within two seconds, so their later disappearance
        // shows they were dropped rather than never collected.
        assertTrue(runner.runUntil(() -> reports.getAllCaches().size() >= 4, 2_000));

        long deadline = System.currentTimeMillis() + 80_000;
        while (!reports.getAllCaches().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(reports.getAllCaches().isEmpty());
        assertFalse(backend.requests().stream().anyMatch(r -> r.api.equals("n602_a_1") || r.path.contains("n602")));
    }
}
