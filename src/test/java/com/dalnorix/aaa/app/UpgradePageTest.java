/*
 * Covers the manual upgrade check on page_upgrade_new and the plain page_upgrade layout.
 * openUpgradePageAndCheck opens the page, waits for the version V1.0.0, and presses center to
 * start a check. It sees the button switch to its checking text and class at once, then waits
 * until a new n22_a_1 request has gone out and the button text is back. Each test then checks what
 * followed: a toast when nothing newer exists, or an UpgradeDialog when the backend publishes a
 * forced version.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.widget.UpgradeDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The upgrade pages: page_upgrade_new checks on demand, page_upgrade is a plain layout. */
@RunWith(RobolectricTestRunner.class)
public class UpgradePageTest {
    private OttBackend backend;
    /**
     * Built with the test instance; this class never calls launch and opens its pages through
     * UiManager instead.
     */
    private final AppRunner runner = new AppRunner(false);

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private XulView openUpgradePageAndCheck() {
        UiManager.openUiPage("page_upgrade_new");
        assertTrue(runner.runUntil(() -> runner.page("page_upgrade_new") != null
                && "V1.0.0".equals(runner.page("page_upgrade_new").xulGetRenderContext().findItemById("item_version").getAttrString("text")), 20_000));
        XulBaseActivity page = runner.page("page_upgrade_new");
        // The request count is taken before the key press, so the wait below needs a request
        // caused by this press.
        int checks = backend.requests("n22_a_1").size();
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        XulView button = page.xulGetRenderContext().findItemById("item_upgrade");
        // Read right after the key press with no loop run in between, so the button must change
        // before the check is answered.
        assertEquals("正在检测...", button.getAttrString("text"));
        assertTrue(button.hasClass("checking_upgrade"));
        assertTrue(runner.runUntil(() -> backend.requests("n22_a_1").size() > checks && "检测新版本".equals(button.getAttrString("text")), 10_000));
        return button;
    }

    @Test
    public void noNewerVersionResetsTheButtonAndOpensNoDialog() {
        XulView button = openUpgradePageAndCheck();
        assertTrue(button.hasClass("check_upgrade"));
        assertFalse(button.hasClass("checking_upgrade"));
        // The result of the check arrives as a toast, read through ToastText.
        assertEquals("已经是最新版本", ToastText.text());
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
    }

    @Test
    public void forcedUpgradeWhosePackageFailsToDownloadOffersRetry() {
        // force makes the dialog hide its cancel button; the package url sits under /missing,
        // whose download fails.
        backend.publishVersion("2.0.0", "force", "${base}/missing/aaa_2.0.0.apk");
        openUpgradePageAndCheck();
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog, 5_000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        XulRenderContext page = AppRunner.dialogPage(dialog);
        assertEquals("none", page.findItemById("cancel_upgrade_btn").getStyleString("display"));
        assertEquals("升级", page.findItemById("item_upgrade_btn").getAttrString("text"));

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // After the failure, the retry button shows, the cancel button stays hidden and the dialog
        // stays open.
        assertTrue(runner.runUntil(() -> "下载失败".equals(page.findItemById("percent_item").getAttrString("text")), 10_000));
        assertFalse(page.findItemById("down_loading_try_again").hasClass("hide"));
        assertTrue(page.findItemById("down_loading_cancel").hasClass("hide"));
        assertTrue(dialog.isShowing());
        // ${base} was replaced before the request, so the recorded path starts at /missing.
        assertEquals("/missing/aaa_2.0.0.apk", backend.requests("missing").get(0).path);
    }

    @Test
    public void plainUpgradePageOpensItsLayout() {
        UiManager.openUiPage("page_upgrade");
        assertTrue(runner.runUntil(() -> runner.page("page_upgrade") != null, 5_000));
        assertNotNull(runner.page("page_upgrade").xulGetRenderContext());
    }
}
