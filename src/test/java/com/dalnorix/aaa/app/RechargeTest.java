/*
 * Starts the backend on port 18090 before each test and stops it after, launches the app until the
 * user centre is up, then fires the recharge intent and reads the QR image on page_my_recharge.
 * The expected image URL joins that backend's host and port with the device's smart card id, so
 * the page must have taken its recharge host from the running backend.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The recharge page (page_my_recharge): a QR code of the operator's recharge page for this smart card. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private OttBackend backend;
    private AppRunner runner;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
        runner = new AppRunner(false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void rechargeIntentShowsTheQrOfTheStoredRechargeHostWithTheSmartCard() {
        runner.launch();
        // The intent is only sent once the user centre is open, because the test expects the
        // recharge host to be stored by then.
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
        runner.start(new Intent("com.dalnorix.aaa.app.show.recharge"));
        // The wait covers both the page opening and its QR image attribute being set, since the
        // image can be filled in after the page appears and an earlier read would see null.
        assertTrue(runner.runUntil(() -> runner.page("page_my_recharge") != null
                && runner.page("page_my_recharge").xulGetRenderContext().findItemById("qr_img").getAttrString("img.0") != null, 10_000));
        XulView qr = runner.page("page_my_recharge").xulGetRenderContext().findItemById("qr_img");
        assertEquals("http://127.0.0.1:18090/web/recharge?&smartCard=" + DeviceInfo.getSmartCardId(), qr.getAttrString("img.0"));
        assertEquals("block", qr.getStyleString("display"));
    }
}
