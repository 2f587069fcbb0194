/*
 * Crashes a thread inside the running app and checks the whole crash path. The installed handler
 * starts SplashActivity again, kills the process and saves one log file under logCatCache without
 * uploading it. The big-data SDK posts an error record. A later initLogger uploads the saved log
 * as a multipart crash_log post, clears the isCrash flag and deletes the file. A SecurityManager
 * turns any System.exit during the crash into an exception, so the test JVM keeps running.
 */
package com.dalnorix.aaa.app.logger;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.dalnorix.aaa.app.AppRunner;
import com.dalnorix.aaa.app.SplashActivity;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.tianwei.sdk.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A crash: the logger's crash handler saves the log and restarts the app; the next start uploads the saved log. */
@RunWith(RobolectricTestRunner.class)
public class LoggerCrashTest {
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();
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
    public void crashLogIsSavedAndUploadedOnNextStart() throws Exception {
        // The handlers App.onCreate installed stay in place, as in the app process.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        AppRunner runner = new AppRunner(false);
        // Restores the handler captured before the AppRunner was built, in case building it
        // changed the default handler.
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
        // The device's storage root ("mnt/sdcard/" from the root directory) on this host.
        Logger.zipFileSaveDirectoryPath = sdcard.getRoot().getPath();
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        // Two more seconds of the loop let start-up work finish before the crash.
        runner.runUntil(() -> false, 2_000);

        // Lets every permission check pass except exit, which throws instead, so an exit from the
        // crash handler ends as an exception on the crashing thread.
        SecurityManager keepJvm = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("process ends with " + status);
            }
        };
        System.setSecurityManager(keepJvm);
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash for test");
            });
            crashing.start();
            // join waits until the handlers have finished on the crashing thread, before the
            // manager is removed.
            crashing.join();
        } finally {
            // Cleared in finally, so nothing after this test runs under the manager.
            System.setSecurityManager(null);
        }
        Intent restart = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        File[] saved = new File(sdcard.getRoot(), "logCatCache").listFiles();
        // Exactly one saved file; listFiles returns null if logCatCache was never created, and
        // saved.length then throws.
        assertEquals(1, saved.length);
        // Nothing is uploaded during the crash itself; the upload waits for the next start.
        assertTrue(backend.requests("log").isEmpty());
        // The big-data SDK's handler, ahead of the logger's, reports the crash as an error record.
        assertTrue(runner.runUntil(() -> backend.requests("bigdata").stream().anyMatch(r -> r.body.contains("\"error_code\":\"10010000\"")
                && r.body.contains("\"error_desc\":\"java.lang.IllegalStateException\"")), 900_000));

        // The next start of the app process sets up the logger again (App.onCreate).
        LoggerHelper.getInstance().initLogger(AppRunner.app(), SplashActivity.class);
        assertTrue(runner.runUntil(() -> !backend.requests("log").isEmpty(), 60_000));
        String body = backend.requests("log").get(0).body;
        // The multipart body must carry errcode crash_log, errdetail with the exception message,
        // and an applog file part.
        assertTrue(body, body.contains("name=\"errcode\"\r\n\r\ncrash_log\r\n"));
        assertTrue(body.contains("name=\"errdetail\"\r\n\r\ncrash for test\r\n"));
        assertTrue(body.contains("name=\"applog\"; filename=\""));
        // The default is true, so this passes only once the flag has been written false.
        assertTrue(runner.runUntil(() -> !AppRunner.app().getSharedPreferences("CrashHandler", Context.MODE_PRIVATE).getBoolean("isCrash", true), 10_000));
        // saved[0] is the File listed before the upload, so this checks that the file itself was
        // deleted.
        assertFalse(saved[0].exists());
    }
}
