/*
 * Makes the backend refuse either the device's MAC or its smart card id, launches the app and
 * checks through endsOnAuthError that start-up lands on page_auth_error with the expected
 * exceptionId, never opens the user centre, and shows a dialog with that code's error info and the
 * code itself. With the MAC refused no n215_a_2 boss login is sent at all, while with the card
 * refused the boss login goes out with the card id and fails; either way the app's user info ends
 * offline.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start-ups the backend refuses end on the auth error page with the code's error, not on the user centre. */
@RunWith(RobolectricTestRunner.class)
public class StartUpRefusedTest {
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
    public void refusedDeviceEndsOnAuthError() {
        backend.refuseUser(DeviceInfo.getMac(), "300100", "300103");
        AppRunner runner = endsOnAuthError("101100202");
        assertTrue(backend.requests("n215_a_2").isEmpty());
        assertEquals("offline", StartUpLoginTest.userInfo(runner).getChildNodeValue("state"));
    }

    @Test
    public void refusedBossLoginOfTheSmartCardEndsOnAuthError() {
        backend.refuseUser(DeviceInfo.getSmartCardId(), "300100", "300103");
        AppRunner runner = endsOnAuthError("101300201");
        assertEquals(DeviceInfo.getSmartCardId(), backend.requests("n215_a_2").get(0).get("nns_user_id"));
        assertEquals("offline", StartUpLoginTest.userInfo(runner).getChildNodeValue("state"));
    }

    /**
     * Waits up to 60 s for the auth error page, then reads all texts of the latest dialog's page
     * as one string for the two contains checks.
     */
    private AppRunner endsOnAuthError(String code) {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_auth_error") != null, 60_000));
        assertNull(runner.page("page_user_center"));
        XulBaseActivity error = runner.page("page_auth_error");
        assertEquals(code, error.xulGetBehaviorParams().getString("exceptionId"));
        String dialog = AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog()));
        assertTrue(dialog, dialog.contains(ApplicationException.getErrorInfo(code)));
        assertTrue(dialog, dialog.contains("错误码：" + code));
        return runner;
    }
}
