/*
 * Checks page_third_recharge_union for a CP's own charge. It checks what the page shows and
 * orders, and that a paid order reports success to the CP. It also checks that the QR code is
 * remade once its time runs out, and that a price that is no amount of money is refused. One
 * backend serves the whole class. Each test gets a fresh AppRunner, which waits for the user
 * centre and has its pay pages closed afterwards.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A CP app asks the user to pay an amount of its own (is_charge): page_third_recharge_union. */
@RunWith(RobolectricTestRunner.class)
public class ThirdRechargeTest {
    /**
     * The backend is static and started once per class, so its request log spans all tests; counts
     * are taken before acting, and PayPages.last reads the newest request.
     */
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
        // Closes this test's pay pages before the next test starts.
        PayPages.closeAll(runner);
    }

    /** The CP's charge of 9.90 for coin_990, once the page shows the code of its first channel's order. */
    private XulRenderContext openCharge() {
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.pay").putExtra("is_charge", "true")
                .putExtra("cp_id", "dalnorix").putExtra("cp_name", "大诺影视").putExtra("order_price", "9.90")
                .putExtra("product_id", "coin_990").putExtra("cp_order_id", "cp-order-7").putExtra("cp_pay_id", "pay-7")
                .putExtra("session_id", "s-9").putExtra("package_name", "com.cp.app"));
        // Ready only when the page exists and qr_img has an image URL, that is, once the first
        // channel's order has been made.
        assertTrue(runner.runUntil(() -> runner.page("page_third_recharge_union") != null
                && runner.page("page_third_recharge_union").xulGetRenderContext().findItemById("qr_img").getAttrString("img.0") != null, 20_000));
        return runner.page("page_third_recharge_union").xulGetRenderContext();
    }

    @Test
    public void chargeShowsTheCpAndPriceOrdersOnTheFirstChannelAndAPaidOrderTellsTheCp() {
        XulRenderContext page = openCharge();
        String texts = AppRunner.texts(page);
        assertTrue(texts, texts.contains("大诺影视") && texts.contains("9.90") && texts.contains("微信支付") && texts.contains("余额支付"));

        OttBackend.Request order = PayPages.last(backend, "n60_a_20");
        assertEquals("9.90", order.get("nns_money"));
        assertEquals("cp-order-7", order.get("nns_buy_order_id"));
        assertEquals("coin_990", order.get("nns_cp_product_id"));
        assertEquals("c_weixin", order.get("nns_pay_channel_id"));
        String qr = page.findItemById("qr_img").getAttrString("img.0");
        // The code's URL carries the order id, the CP name URL-encoded as UTF-8, and xnb=1.
        assertTrue(qr, qr.contains("orderId=" + backend.lastOrderId()) && qr.contains("productName=" + URLEncoder.encode("大诺影视", StandardCharsets.UTF_8)) && qr.contains("xnb=1"));

        // Marking the order paid on the backend is enough: the page notices it by itself and opens
        // pay_states.
        backend.markOrderPaid(backend.lastOrderId());
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null, 10_000));
        assertTrue(AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("恭喜您，支付成功！"));
        assertEquals("0", PayPages.payResult("s-9").getStringExtra("state"));
    }

    @Test
    public void whenItsTimeIsUpTheCodeIsMadeAgainForTheSameOrderPriceAndProduct() {
        XulRenderContext page = openCharge();
        String qr = page.findItemById("qr_img").getAttrString("img.0");
        // Fires the image-loaded action by hand, then idles the main looper for 610 s of virtual
        // time, past the code's time, so that a new URL is built.
        XulPage.invokeAction(page.findItemById("qr_img"), "loadImageSuccess");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(610));
        String again = page.findItemById("qr_img").getAttrString("img.0");
        assertNotEquals(qr, again);
        // The trailing & pins each value, so price=9.900 or productId=coin_9901 would not match.
        assertTrue(again, again.contains("orderId=" + backend.lastOrderId()) && again.contains("price=9.90&") && again.contains("productId=coin_990&"));
    }

    @Test
    public void aPriceThatIsNoAmountOfMoneyIsRefused() {
        // abc is not a number and 1.234 has three decimals, so each must be refused.
        for (String price : new String[]{"abc", "1.234"}) {
            // Counted first, because the shared backend already holds requests from earlier tests.
            int orders = backend.requests("n60_a_3").size();
            // Started directly by the show.third.recharge action, with cpId and cpName extras
            // rather than the pay broadcast.
            runner.start(new Intent("com.dalnorix.aaa.app.show.third.recharge").putExtra("cpId", "dalnorix")
                    .putExtra("cpName", "大诺影视").putExtra("order_price", price).putExtra("product_id", "coin"));
            assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog())).contains("错误码：102300308"), 10_000));
            XulBaseActivity page = runner.page("page_third_recharge_union");
            Dialog dialog = ShadowDialog.getLatestDialog();
            XulPage.invokeAction(AppRunner.dialogPage(dialog).findItemById("positive_button"), "click");
            // The dialog's positive button finishes the page, and no n60_a_3 request was made for
            // either price.
            assertTrue(page.isFinishing());
            assertEquals(orders, backend.requests("n60_a_3").size());
        }
    }
}
