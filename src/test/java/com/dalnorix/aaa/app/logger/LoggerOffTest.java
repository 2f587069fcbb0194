/*
 * Starts the backend with report.is_need_log set to 0 and refuses the device, so start-up ends on
 * the auth error page. It then waits and checks that no request under the /log path ever arrived.
 */
package com.dalnorix.aaa.app.logger;

import com.dalnorix.aaa.app.AppRunner;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** With the N1 setting is_need_log off, the logger SDK is ended and logged errors are not uploaded. */
@RunWith(RobolectricTestRunner.class)
public class LoggerOffTest {
    private OttBackend backend;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        // Set before launch so the n1_a_1 entry reply the app reads at start-up already carries
        // the value 0.
        backend.setParam("report.is_need_log", "0");
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void loggedErrorIsNotUploadedWhenLogIsOff() throws InterruptedException {
        backend.refuseUser(DeviceInfo.getDeviceId());
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_auth_error") != null, 60_000));
        // The condition never holds, so the app's loop runs the full 30 seconds and any upload has
        // time to be sent; the result is ignored.
        runner.runUntil(() -> false, 30_000);
        Thread.sleep(5_000);

        // requests("log") matches every call whose first path segment is log, since no api id is
        // named log.
        assertTrue(backend.requests("log").isEmpty());
    }
}
