/*
 * Drives the exchange card page with key events: open starts the page by its intent action and
 * waits for the log-in, type turns each digit into its key code, press sends the key, and tip
 * reads the error tip or returns "" when it is hidden. The two tests redeem different codes,
 * 8810000000000001 and 8810000000000002, and the latest n218_a_5 request carries the card number
 * the app sent.
 */
package com.dalnorix.aaa.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Exchange card (page_exchange): digit keys type the code, the confirm button redeems it. One
 * backend serves the class, as one server serves the app process its methods share.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeCardTest {
    private static OttBackend backend;
    /**
     * A runner per test instance, while the backend is static and shared by both tests.
     */
    private final AppRunner runner = new AppRunner(false);

    @BeforeClass
    public static void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The page as another app opens it, once the box is logged in. */
    private Activity open() {
        Activity a = runner.start(new Intent("com.dalnorix.aaa.app.show.exchange.card"));
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadUserInfo() != null, 30_000));
        return a;
    }

    private void press(Activity a, int keyCode) {
        // Sends the key as a down and then an up event, then lets the runner work once with a
        // never-true condition and no wait, so the page handles the key before the caller checks
        // it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        runner.runUntil(() -> false, 0);
    }

    private void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            // Android's digit key codes run in order, so '7' becomes KEYCODE_0 + 7 = KEYCODE_7;
            // digits must hold only '0' to '9'.
            press(a, KeyEvent.KEYCODE_0 + (c - '0'));
        }
    }

    private static String tip(XulRenderContext page) {
        // Returns "" when exchange_error_tip is hidden, so assertEquals("", tip(page)) means that
        // no tip is shown.
        return "none".equals(page.findItemById("exchange_error_tip").getStyleString("display")) ? ""
                : page.findItemById("exchange_error_tip_label").getAttrString("text");
    }

    @Test
    public void typedCodeIsRedeemedAndSuccessShown() {
        Activity a = open();
        XulRenderContext page = runner.page("page_exchange").xulGetRenderContext();
        type(a, "8810000000000001");
        assertEquals("8810000000000001", page.findItemById("edit_box").getAttrString("text"));

        press(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        String dialog = AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog()));
        assertTrue(dialog, dialog.contains("恭喜您，兑换成功") && dialog.contains("您可前往我的卡券或消费记录中查看兑换情况。"));
        List<OttBackend.Request> calls = backend.requests("n218_a_5");
        assertEquals("8810000000000001", calls.get(calls.size() - 1).get("nns_card_sn"));
    }

    @Test
    public void usedAndWrongCodesShowTheirTipsAndBackClearsTheCode() {
        Activity a = open();
        XulRenderContext page = runner.page("page_exchange").xulGetRenderContext();
        type(a, "8810000000000002");
        press(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        Dialog success = ShadowDialog.getLatestDialog();
        // Closing the success dialog leaves the code in the box, so the next Enter redeems the
        // same code again.
        XulPage.invokeAction(AppRunner.dialogPage(success).findItemById("positive_button"), "click");

        press(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(runner.runUntil(() -> tip(page).equals("您输入的兑换码已经兑换过，不要贪心哦。"), 10_000));

        press(a, KeyEvent.KEYCODE_BACK);
        assertEquals("", page.findItemById("edit_box").getAttrString("text"));
        assertEquals("", tip(page));

        type(a, "123");
        press(a, KeyEvent.KEYCODE_ENTER);
        assertTrue(runner.runUntil(() -> tip(page).equals("您输入的兑换码错误，请查证后重新输入！"), 10_000));
        // Typing after the wrong-code tip hides the tip and appends to the code: 123, then 4,
        // gives 1234.
        type(a, "4");
        assertEquals("", tip(page));
        assertEquals("1234", page.findItemById("edit_box").getAttrString("text"));
    }
}
