/*
 * Opens pay_states through UiManager with an ext_info built from key/value pairs and checks which
 * of its areas show for each pay_state. MONTH is the product JSON passed as product_id. open waits
 * until the page exists and shows text. shown counts an area as visible when it lacks the hide
 * class. Each test logs in on a fresh runner, and closePages destroys its activities afterwards.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pay result page (pay_states) as the pay pages open it: paying, failed, success. */
@RunWith(RobolectricTestRunner.class)
public class PayStateTest {
    /**
     * The success test expects this product's PN value in the page text.
     */
    private static final String MONTH = "{\"PID\":\"p_vip_month\",\"PT\":\"package\",\"PN\":\"月度会员\",\"PR\":\"30.00\",\"PFID\":\"fee_month\","
            + "\"PFN\":\"包月\",\"PAM\":\"1\",\"PUN\":\"month\",\"VLD\":\"2099-01-01\"}";
    private static OttBackend backend;
    private AppRunner runner;

    @BeforeClass
    public static void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void logIn() {
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
    }

    @After
    public void closePages() {
        PayPages.closeAll(runner);
    }

    /**
     * params alternate key then value; an odd count throws on params[i + 1].
     */
    private XulBaseActivity open(String... params) {
        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        for (int i = 0; i < params.length; i += 2) {
            ext.appendChild(params[i], params[i + 1]);
        }
        UiManager.openUiPage("pay_states", ext);
        // Waiting for non-empty texts, not just the page, means ext_info has been bound before the
        // areas are checked.
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null
                && !AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).isEmpty(), 10_000));
        return runner.page("pay_states");
    }

    private static boolean shown(XulBaseActivity page, String id) {
        return !page.xulGetRenderContext().findItemById(id).hasClass("hide");
    }

    @Test
    public void payingCountsTwentySecondsDownThenTurnsToFailed() {
        XulBaseActivity page = open("pay_state", "pay_paying", "product_id", MONTH);
        assertTrue(shown(page, "area_paying") && !shown(page, "area_payment_fail"));
        XulRenderContext ctx = page.xulGetRenderContext();
        // The countdown shows 20 s first; only that first value is awaited.
        assertTrue(runner.runUntil(() -> "（20s）".equals(ctx.findItemById("item_paying_countdown").getAttrString("text")), 3_000));
        // While paying, neither back nor the failed area's home button finishes the page.
        page.onBackPressed();
        XulPage.invokeAction(ctx.findItemById("item_back_home_btn_failed"), "click");
        assertFalse(page.isFinishing());

        // Failed follows once the countdown runs out, so this wait allows more than the 20 s.
        assertTrue(runner.runUntil(() -> shown(page, "area_payment_fail"), 25_000));
        assertFalse(shown(page, "area_paying"));
        // Focus moves to the failed area's button, and a click on it now finishes the page.
        assertEquals("item_back_home_btn_failed", ctx.getLayout().getFocus().getId());
        XulPage.invokeAction(ctx.findItemById("item_back_home_btn_failed"), "click");
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedOffersTheWayBack() {
        XulBaseActivity page = open("pay_state", "pay_failed", "product_id", MONTH);
        assertTrue(shown(page, "area_payment_fail") && !shown(page, "area_payment_success"));
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void successNamesTheProductAndHowLongItLasts() {
        // The ruler gives the three-month length the text must show; the price 72.0 is 3 × 30.00 ×
        // 0.8.
        String ruler = "{\"rulerId\":\"r_3months\",\"amount\":\"3\",\"discount\":\"0.8\",\"discountName\":\"discount\"}";
        XulBaseActivity page = open("pay_state", "pay_success", "product_id", MONTH, "is_recharge", "false", "ruler_id", ruler, "price", "72.0");
        String texts = AppRunner.texts(page.xulGetRenderContext());
        assertTrue(texts, texts.contains("恭喜您，支付成功！") && texts.contains("月度会员") && texts.contains("3个月"));

        // The first page is destroyed before a second pay_states page is opened.
        PayPages.closeAll(runner);
        page = open("pay_state", "pay_success", "product_id", MONTH, "is_recharge", "true", "price", "50");
        texts = AppRunner.texts(page.xulGetRenderContext());
        // A recharge shows the price as its amount and no validity line.
        assertTrue(texts, texts.contains("恭喜您，充值成功！") && texts.contains("¥50") && !texts.contains("有效期"));
    }
}
