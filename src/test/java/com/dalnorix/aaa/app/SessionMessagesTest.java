/*
 * Posts each session message through XulMessageCenter while a user centre page is open and checks
 * the app's response against the backend on port 18090. The steps run in sequence in one test: the
 * token check must only send a new n215_a_4 request and keep the page, while the BOSS error,
 * device offline and user changed messages must finish the page and open an error page. A fresh
 * user centre is opened through TemplatePages before each later step, and all tracked activities
 * are finished before the last one, so the auth error page of the previous step cannot satisfy its
 * wait.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.message.XulMessageCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What every page does on the session messages: token check, BOSS error, device offline, user offline. */
@RunWith(RobolectricTestRunner.class)
public class SessionMessagesTest {
    private OttBackend backend;

    @Before
    public void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void sessionMessagesCheckTheTokenOrLeaveForTheErrorPages() {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity uc = TemplatePages.userCenter(runner);

        // token check: the page asks the server about the user's token
        int checks = backend.requests("n215_a_4").size();
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_CHECK_TOKEN_VALID).post();
        assertTrue(runner.runUntil(() -> backend.requests("n215_a_4").size() > checks, 5_000));
        // The token check must leave the page open.
        assertTrue(!uc.isFinishing());

        // BOSS error: every page closes, the BOSS error page opens
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_BOSS_ERROR).post();
        assertTrue(runner.runUntil(() -> uc.isFinishing() && runner.page("page_boss_error") != null, 5_000));

        // device offline: the auth error page with 101300204
        XulBaseActivity uc2 = TemplatePages.userCenter(runner);
        // The message carries a state child; for it the test expects the auth error page with
        // exceptionId 101300204.
        XulDataNode device = XulDataNode.obtainDataNode("data");
        device.appendChild("state", "300100");
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_DEVICE_OFFLINE).setData(device).post();
        assertTrue(runner.runUntil(() -> uc2.isFinishing() && runner.page("page_auth_error") != null, 5_000));
        assertEquals("101300204", runner.page("page_auth_error").xulGetBehaviorParams().getString("exceptionId"));
        for (android.app.Activity a : runner.activities) {
            a.finish();
        }

        // user offline: the server no longer knows the user, the user info refresh finds it out
        XulBaseActivity uc3 = TemplatePages.userCenter(runner);
        // Refuses the user id carried by the first n217_a_1 request, so the user info refresh that
        // EVENT_USER_CHANGED triggers gets refused and leads to the auth error page.
        backend.refuseUser(backend.requests("n217_a_1").get(0).get("nns_user_id"));
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_USER_CHANGED).post();
        assertTrue(runner.runUntil(() -> uc3.isFinishing() && runner.page("page_auth_error") != null, 5_000));
        assertEquals("101300204", runner.page("page_auth_error").xulGetBehaviorParams().getString("exceptionId"));
    }
}
