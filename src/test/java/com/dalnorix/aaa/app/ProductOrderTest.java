/*
 * Covers the order page that a CP payment broadcast opens. The page offers the CP's products and
 * pay channels, then QR pay, balance pay, recharge and the result sent back to the CP. The backend
 * is shared for the class, started in @BeforeClass and stopped in @AfterClass. Before each test,
 * openOrderPage logs in and requests three products; after each test, PayPages.closeAll closes the
 * pages. The product and channel helpers find views by a substring of their data, and last reads
 * the newest request the backend recorded for one API.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.os.Bundle;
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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order page a CP payment request opens: products, pay channels, QR pay, balance pay. */
@RunWith(RobolectricTestRunner.class)
public class ProductOrderTest {
    private static OttBackend backend;
    private AppRunner runner;
    private XulRenderContext page;

    @BeforeClass
    public static void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Logs in, then a CP app asks to buy its three products. */
    @Before
    public void openOrderPage() {
        // Waiting for page_user_center means the app has started and logged in, and only then is
        // the pay broadcast sent. The order page counts as ready once all three requested products
        // are shown.
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.pay")
                .putExtra("cp_id", "dalnorix").putExtra("products", "p_dalnorix_month,p_dalnorix_week,p_dalnorix_day")
                .putExtra("session_id", "s-2").putExtra("package_name", "com.cp.app"));
        assertTrue(runner.runUntil(() -> runner.page("page_product_order") != null
                && runner.page("page_product_order").xulGetRenderContext().findItemsByClass("product").size() == 3, 20_000));
        page = runner.page("page_product_order").xulGetRenderContext();
    }

    @After
    public void closePages() {
        PayPages.closeAll(runner);
    }

    private XulView product(String name) {
        return PayPages.withData(page, "product", "show_name", name);
    }

    private XulView channel(String channelId) {
        // The channel data holds a JSON-like id, so for "c_weixin" it matches the substring
        // "C":"c_weixin".
        return PayPages.withData(page, "pay_channel", "id", "\"C\":\"" + channelId + "\"");
    }

    private static OttBackend.Request last(String api) {
        return PayPages.last(backend, api);
    }

    @Test
    public void qrChannelOrdersShowsTheQrAndAPaidOrderEndsInSuccessAndTheCpResult() {
        String texts = AppRunner.texts(page);
        // The discounted price, the original price and a second product's name must all be
        // rendered before anything is clicked.
        assertTrue(texts, texts.contains("三个月八折") && texts.contains("60.00") && texts.contains("（原价75.0元）") && texts.contains("大诺周包"));
        XulPage.invokeAction(product("三个月八折"), "click");
        assertTrue(AppRunner.texts(page).contains("微信支付"));
        XulPage.invokeAction(channel("c_weixin"), "click");
        XulView qr = page.findItemById("qr_img");
        assertTrue(runner.runUntil(() -> qr.getAttrString("img.0") != null, 5_000));

        OttBackend.Request order = last("n60_a_1");
        // The order request carries the chosen rule's amount, rule id and channel.
        assertEquals("60.00", order.get("nns_money"));
        assertEquals("r_dn_3months", order.get("nns_rule_id"));
        assertEquals("c_weixin", order.get("nns_channel_id"));
        String orderId = backend.lastOrderId();
        // The QR image URL must carry the id of the order just created.
        assertTrue(qr.getAttrString("img.0"), qr.getAttrString("img.0").contains("orderId=" + orderId));
        // The app then polls n60_a_13 with that order id as business id; the test waits for such a
        // request.
        assertTrue(runner.runUntil(() -> last("n60_a_13") != null && orderId.equals(last("n60_a_13").get("nns_business_id")), 5_000));

        backend.markOrderPaid(orderId);
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null, 10_000));
        String result = AppRunner.texts(runner.page("pay_states").xulGetRenderContext());
        assertTrue(result, result.contains("恭喜您，支付成功！") && result.contains("大诺月包") && result.contains("3个月"));
        // After success the order page is gone, and the CP gets a result intent for session "s-2"
        // with state "0" and the WeChat platform id.
        assertNull(runner.page("page_product_order"));
        Intent toCp = PayPages.payResult("s-2");
        assertEquals("com.cp.app", toCp.getPackage());
        assertEquals("0", toCp.getStringExtra("state"));
        assertEquals("weixin_pay", toCp.getStringExtra("pay_platform_id"));
    }

    @Test
    public void theQrIsMadeAgainWhenItsCountdownRunsOut() {
        XulPage.invokeAction(product("大诺周包"), "click");
        XulPage.invokeAction(channel("c_alipay"), "click");
        XulView qr = page.findItemById("qr_img");
        assertTrue(runner.runUntil(() -> qr.getAttrString("img.0") != null, 5_000));
        String first = qr.getAttrString("img.0");
        // The loadImageSuccess action is fired on the QR before the clock is advanced.
        XulPage.invokeAction(qr, "loadImageSuccess");
        // weixin_qrcode_count_down (600 ticks of one second) from the server's parameters
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(590));
        assertEquals(first, qr.getAttrString("img.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotEquals(first, qr.getAttrString("img.0"));
        // The new image points at a newer order, so running out of time creates a new order rather
        // than reusing the old one.
        assertTrue(qr.getAttrString("img.0") + " " + backend.lastOrderId(), qr.getAttrString("img.0").contains("orderId=" + backend.lastOrderId()));
    }

    @Test
    public void aSingleVideoProductComesFirstUnderTheCpsVideoName() {
        // A second broadcast arrives while the order page is open, with a single video product and
        // a cp_video_name. The test then waits for the page to show two products.
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.pay").putExtra("cp_id", "dalnorix")
                .putExtra("products", "p_dalnorix_week,p_dalnorix_film").putExtra("cp_video_name", "夜行者")
                .putExtra("session_id", "s-3").putExtra("package_name", "com.cp.app"));
        assertTrue(runner.runUntil(() -> runner.page("page_product_order").xulGetRenderContext().findItemsByClass("product").size() == 2, 20_000));
        XulRenderContext films = runner.page("page_product_order").xulGetRenderContext();
        // The video product is listed first, under the CP's video name rather than its own.
        assertEquals("夜行者", films.findItemsByClass("product").get(0).getDataString("show_name"));
        assertEquals("大诺周包", films.findItemsByClass("product").get(1).getDataString("show_name"));
    }

    @Test
    public void balanceChannelOpensThePayDialog() {
        XulPage.invokeAction(product("大诺周包"), "click");
        XulView boss = channel("c_boss");
        page.doRequestFocus(boss);
        XulPage.invokeAction(boss, "click");
        assertTrue(runner.runUntil(() -> runner.page("page_pay_dialog") != null, 5_000));
        Bundle params = runner.page("page_pay_dialog").xulGetBehaviorParams();
        assertTrue(params.getString("product_id").contains("p_dalnorix_week"));
        assertTrue(params.getString("channel_id").contains("c_boss"));
        assertEquals("dalnorix", params.getString("cp_id"));
    }

    @Test
    public void balanceTooLowForTheProductOpensRecharge() {
        XulPage.invokeAction(product("三个月八折"), "click");
        XulView boss = channel("c_boss");
        page.doRequestFocus(boss);
        // "三个月八折" costs more than the balance, so focusing the balance channel switches its click
        // action to "recharge".
        assertEquals("recharge", boss.getAttrString("click"));
        XulPage.invokeAction(boss, "click");
        assertTrue(runner.runUntil(() -> runner.page("page_my_recharge") != null, 5_000));
        assertNull(runner.page("page_pay_dialog"));
    }

    @Test
    public void productWithoutABalanceChannelSaysSo() {
        XulPage.invokeAction(product("大诺日包"), "click");
        // "大诺日包" has no balance channel, so boss_pay_tip gets the "hide" class. Clicking
        // boss_pay_btn then only shows a toast and opens no pay dialog.
        assertTrue(runner.runUntil(() -> page.findItemById("boss_pay_tip").hasClass("hide"), 2_000));
        XulPage.invokeAction(page.findItemById("boss_pay_btn"), "click");
        assertTrue(runner.runUntil(() -> "该产品包暂不支持余额支付".equals(ToastText.text()), 2_000));
        assertNull(runner.page("page_pay_dialog"));
    }
}
