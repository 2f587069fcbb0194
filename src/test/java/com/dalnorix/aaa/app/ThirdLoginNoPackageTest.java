/*
 * Sends the third-party login broadcast without a package_name extra and completes a QR ticket
 * login through the local backend. The result broadcast must still carry the success state, but no
 * target package, user id or user name. It reuses ThirdLoginTest.result() to find that broadcast
 * among the ones Robolectric recorded.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A login asked for without a package name: the result goes out, but not the user. */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginNoPackageTest {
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
    public void theUserIsNotBroadcastToEveryApp() {
        AppRunner runner = new AppRunner(false);
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.third.login")
                .putExtra("session_id", "sess-2").putExtra("cp_id", "cp_a"));
        assertTrue(runner.runUntil(() -> runner.page("page_third_login") != null, 10_000));
        XulBaseActivity page = runner.page("page_third_login");
        // Lets the page settle for three seconds before the QR button is focused.
        runner.runUntil(() -> false, 3_000);
        XulView qrButton = page.xulGetRenderContext().findItemById("weixin_login_btn");
        // Focus alone starts the ticket login; no key is pressed.
        page.xulGetRenderContext().doRequestFocus(qrButton);
        assertTrue(runner.runUntil(() -> backend.requests("n215_a_2").stream().anyMatch(r -> "ticket".equals(r.get("nns_login_type"))), 10_000));
        String url = page.xulGetRenderContext().findItemById("weixin_qr_code").getAttrString("img.0");
        // The ticket is the text after "ticket=" in the QR image URL, where 7 is the length of
        // "ticket=". scanTicket then marks it scanned for that user.
        backend.scanTicket(url.substring(url.indexOf("ticket=") + 7), "wx_user_8");

        assertTrue(runner.runUntil(() -> ThirdLoginTest.result() != null, 12_000));
        assertEquals("300000", ThirdLoginTest.result().getStringExtra("state"));
        // With no package the result is not addressed to one app, so the user fields are left out
        // while the state is still 300000.
        assertEquals(null, ThirdLoginTest.result().getPackage());
        assertEquals(null, ThirdLoginTest.result().getStringExtra("user_id"));
        assertEquals(null, ThirdLoginTest.result().getStringExtra("user_name"));
    }
}
