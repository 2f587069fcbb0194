/*
 * Opens the self-check page by pressing the hidden key sequence, either on the user centre with a
 * live backend or on the auth error dialog with none, and reads the texts the check list shows.
 * checkList waits until the list contains the EPG entry line, which gives the checks time to
 * report, then returns all page texts as one string that the tests search for quoted entries. The
 * first test expects the basic checks, no tracert line and focus on the last info item; the second
 * expects the gateway, DNS and tracert lines of an entry that cannot be reached.
 */
package com.dalnorix.aaa.app;

import android.view.KeyEvent;

import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.IntConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The hidden key sequence F F F F F F 4 opens page_self_check, which runs the network checks. */
@RunWith(RobolectricTestRunner.class)
public class SelfCheckTest {
    private final AppRunner runner = new AppRunner(false);

    /**
     * Feeds six F key codes and then a 4 to the given consumer, so the same sequence can go to an
     * activity or to a dialog.
     */
    private static void hotKey(IntConsumer press) {
        for (int i = 0; i < 6; i++) {
            press.accept(KeyEvent.KEYCODE_F);
        }
        press.accept(KeyEvent.KEYCODE_4);
    }

    private String checkList() {
        // The wait keys on the EPG entry text because the page can open before its checks have
        // written their results; 30 s bounds it.
        assertTrue(runner.runUntil(() -> runner.page("page_self_check") != null
                && AppRunner.texts(runner.page("page_self_check").xulGetRenderContext()).contains("EPG入口"), 30_000));
        return AppRunner.texts(runner.page("page_self_check").xulGetRenderContext());
    }

    @Test
    public void hotKeyOnAPageShowsTheChecksOfAReachableEntry() {
        OttBackend backend = new OttBackend(18090);
        backend.start();
        try {
            runner.launch();
            assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
            XulBaseActivity userCenter = runner.page("page_user_center");
            // Only key-down events are sent, straight into the page's dispatchKeyEvent.
            hotKey(key -> userCenter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            String list = checkList();
            assertTrue(list, list.contains("\"网络检测:网络连接OK\"")
                    && list.contains("\"网络检测:EPG地址：http://127.0.0.1:18090/nn_cms/STBindex\"")
                    && list.contains("\"网络检测:EPG入口访问正常\""));
            // When the entry answers, the test expects no route check line at all.
            assertFalse(list, list.contains("tracert"));
            XulRenderContext page = runner.page("page_self_check").xulGetRenderContext();
            // Focus must end on the last element of the info_item list.
            assertEquals(page.findItemsByClass("info_item").get(page.findItemsByClass("info_item").size() - 1),
                    page.getLayout().getFocus());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void hotKeyOnAnErrorDialogShowsGatewayDnsAndRouteChecksOfAnUnreachableEntry() {
        // no backend: the entry does not answer
        XulDataNode ext = XulDataNode.obtainDataNode("root");
        // This exceptionId makes page_auth_error show a XulTipsDialog, and the hot key goes to
        // that dialog rather than to a page.
        ext.appendChild("exceptionId", "101200402");
        UiManager.openUiPage("page_auth_error", ext);
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof XulTipsDialog, 10_000));
        // The latest dialog is looked up again for every key press.
        hotKey(key -> ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        String list = checkList();
        assertTrue(list, list.contains("\"网络检测:EPG入口不能访问\"")
                && list.contains("\"网络检测:网关地址为空:\"")
                && list.contains("\"网络检测:EPG入口DNS解析IP为：127.0.0.1\"")
                && list.contains("\"网络检测:tracert 失败\""));
    }
}
