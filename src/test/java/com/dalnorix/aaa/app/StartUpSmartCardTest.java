/*
 * Overrides the persist.sys.ca.card_id system property before launching, then checks that both the
 * first boss login request and the user info the app serves carry that card id. The override comes
 * before launch because the boss login happens during start-up.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A box whose CA reports its smart card logs in as that card. */
@RunWith(RobolectricTestRunner.class)
public class StartUpSmartCardTest {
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
    public void startLogsInTheCardTheCaReports() {
        ShadowSystemProperties.override("persist.sys.ca.card_id", "8000111122223333");
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        assertEquals("8000111122223333", backend.requests("n215_a_2").get(0).get("nns_user_id"));
        assertEquals("8000111122223333", StartUpLoginTest.userInfo(runner).getChildNode("userinfo").getChildNodeValue("id"));
    }
}
