/*
 * Launches the app against the default settings with the device refused, waits for the auth error
 * page, then waits up to a minute for a call under /log. The first such call must be a multipart
 * POST whose form fields carry the error code 101501401, the device MAC and a zip attachment.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With is_need_log on, an error the app logs is zipped by the logger SDK and posted to report_log_url. */
@RunWith(RobolectricTestRunner.class)
public class LoggerUploadTest {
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
    public void loggedErrorIsUploadedToTheLogUrl() {
        // The device is refused after the N1 settings came: start-up fails and the app logs the error.
        backend.refuseUser(DeviceInfo.getDeviceId());
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_auth_error") != null, 60_000));
        // Polls the backend's request log from the app's loop; a call counts once its first path
        // segment is log.
        assertTrue(runner.runUntil(() -> !backend.requests("log").isEmpty(), 60_000));

        OttBackend.Request upload = backend.requests("log").get(0);
        assertEquals("POST", upload.method);
        assertTrue(upload.body, upload.body.contains("name=\"errcode\"\r\n\r\n101501401\r\n"));
        assertTrue(upload.body.contains("name=\"device_mac\"\r\n\r\n" + DeviceInfo.getMac() + "\r\n"));
        // The attachment's file name is 32 lowercase hex digits and its content starts with PK,
        // the zip signature; (?s) lets .* cross the CRLF lines of the body.
        assertTrue(upload.body.matches("(?s).*name=\"applog\"; filename=\"[0-9a-f]{32}\\.zip\"\r\nContent-Type: application/zip\r\n\r\nPK.*"));
    }
}
