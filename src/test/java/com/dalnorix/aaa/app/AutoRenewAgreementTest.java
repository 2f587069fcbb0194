/*
 * Opens the auto-renew agreement page once with each value of enter and checks that the page
 * focuses the matching tab and shows that tab's text from the licence asset.
 */
package com.dalnorix.aaa.app;

import android.view.KeyEvent;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** page_auto_renew_agreement as the order pages open it, with enter=cancel or enter=agreement. */
@RunWith(RobolectricTestRunner.class)
public class AutoRenewAgreementTest {
    /**
     * One runner per test instance; page lookups go through its list of activities.
     */
    private final AppRunner runner = new AppRunner(false);

    /**
     * Returns the content text after the tab named by enter has been focused and pressed with
     * DPAD_CENTER.
     */
    private String open(String enter) {
        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        ext.appendChild("enter", enter);
        UiManager.openUiPage("page_auto_renew_agreement", ext);
        // the behavior focuses the tab once the page's start-up query has answered
        assertTrue(runner.runUntil(() -> runner.page("page_auto_renew_agreement") != null
                && runner.page("page_auto_renew_agreement").xulGetRenderContext().getLayout().getFocus() != null
                && enter.equals(runner.page("page_auto_renew_agreement").xulGetRenderContext().getLayout().getFocus().getId()), 20_000));
        // Runs a further 500 ms of app time so that work queued after the focus has settled.
        runner.runUntil(() -> false, 500);
        XulBaseActivity page = runner.page("page_auto_renew_agreement");
        XulRenderContext ctx = page.xulGetRenderContext();
        // The focus must still be on the tab after settling.
        assertEquals(enter, ctx.getLayout().getFocus().getId());
        // Only a key-down event is sent for the centre key.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Finishing the page makes runner.page skip it, so the next call finds the freshly opened
        // page.
        page.finish();
        // The render context is still held after finish, so the text can be read from it.
        return ctx.findItemById("content").getAttrString("text");
    }

    @Test
    public void eachTabShowsItsTextOfTheLicenceAsset() {
        OttBackend backend = new OttBackend(18090);
        backend.start();
        try {
            // The tab focused by enter=cancel shows text starting with "取消自动续费：".
            assertTrue(open("cancel").startsWith("取消自动续费："));
            assertTrue(open("agreement").startsWith("自动续费服务协议："));
        } finally {
            backend.stop();
        }
    }
}
