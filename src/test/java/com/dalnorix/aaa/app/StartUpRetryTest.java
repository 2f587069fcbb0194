/*
 * Launches the app with no backend, runs it for 8 s and checks no auth error page has opened, then
 * starts the backend and expects the user centre within 30 s, so start-up must keep retrying
 * through the early failed calls.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A backend that comes up within the start-up's 30 s retry window still gets the box to the user centre. */
@RunWith(RobolectricTestRunner.class)
public class StartUpRetryTest {
    private OttBackend backend;

    /**
     * The backend is null when the test fails before creating it, hence the check.
     */
    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void startRetriesUntilTheBackendAnswers() {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        // A condition that is never true just runs the app for the full 8 s.
        runner.runUntil(() -> false, 8_000);
        assertNull(runner.page("page_auth_error"));
        backend = new OttBackend(18090);
        backend.start();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
    }
}
