/*
 * Starts a local OttBackend whose clock runs SHIFT ahead of the device, launches the app and
 * checks that, once the user centre is up, XulTime reports the backend's time. The backend is
 * started before and stopped after each test.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.utils.XulTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The start-up's n2_a_3 sets the app clock to the backend's time. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTimeSyncTest {
    private static final long SHIFT = 3 * 3600_000L + 25 * 60_000L;
    private OttBackend backend;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.shiftClock(SHIFT);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void timeSyncSetsTheAppClockToTheBackendTime() {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        // XulTime minus the device clock must land within 5 s of SHIFT (12,300,000 ms), so a gap
        // of 12,302,000 ms is 2,000 off and passes.
        assertTrue(runner.runUntil(() -> Math.abs(XulTime.currentTimeMillis() - System.currentTimeMillis() - SHIFT) < 5_000, 5_000));
    }
}
