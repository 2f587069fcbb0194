/*
 * Checks that moving focus onto the 会员专区 entry of the user center already makes the app request
 * that entry's template, with no click. The test presses D-pad down until the entry holds focus.
 * It then waits for an n36_a_1 request whose nns_template_id is vip_zone, and confirms that no
 * page_template page was opened.
 */
package com.dalnorix.aaa.app;

import android.view.KeyEvent;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiActionPrefetchTest {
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
    public void focusingATemplateEntryPrefetchesItsTemplateBeforeTheClick() {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity uc = TemplatePages.userCenter(runner);
        XulView zone = TemplatePages.entry(uc, "会员专区");
        // Sends at most ten down/up key pairs and stops as soon as the entry has focus; if ten
        // presses never reach it, the assertion below fails.
        for (int i = 0; i < 10 && uc.xulGetRenderContext().getLayout().getFocus() != zone; i++) {
            uc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            uc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        assertSame(zone, uc.xulGetRenderContext().getLayout().getFocus());
        assertTrue(runner.runUntil(() -> backend.requests("n36_a_1").stream().anyMatch(r -> "vip_zone".equals(r.get("nns_template_id"))), 5_000));
        // No page_template page exists, so the template request came from focus alone.
        assertNull(runner.page("page_template"));
    }
}
