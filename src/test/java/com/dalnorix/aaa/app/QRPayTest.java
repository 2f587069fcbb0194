/*
 * Covers the QR pay dialog (page_payment) for a CP charge. openQrPay logs in, broadcasts a charge
 * and waits for the recharge page's QR. It then clicks the WeChat channel and waits for the
 * dialog's server QR image. The tests check the order-to-QR request, the dialog texts, the
 * countdown, and both outcomes: success, and failure with the reason passed to the CP. The backend
 * is shared for the class, and pages are closed after each test.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.os.Looper;

import com.dalnorix.backend.OttBackend;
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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pay dialog with the server's QR code (page_payment), opened from a CP charge by OK on a QR channel. */
@RunWith(RobolectricTestRunner.class)
public class QRPayTest {
    private static OttBackend backend;
    private AppRunner runner;
    private XulBaseActivity dialog;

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
    public void openQrPay() {
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.pay").putExtra("is_charge", "true")
                .putExtra("cp_id", "dalnorix").putExtra("cp_name", "大诺影视").putExtra("order_price", "9.90")
                .putExtra("product_id", "coin_990").putExtra("notify_url", "http://127.0.0.1:18090/web/notify")
                .putExtra("session_id", "s-5").putExtra("package_name", "com.cp.app"));
        assertTrue(runner.runUntil(() -> runner.page("page_third_recharge_union") != null
                && runner.page("page_third_recharge_union").xulGetRenderContext().findItemById("qr_img").getAttrString("img.0") != null, 20_000));
        XulRenderContext charge = runner.page("page_third_recharge_union").xulGetRenderContext();
        // Clicking a QR channel on the recharge page is what opens the separate pay dialog.
        XulPage.invokeAction(PayPages.withData(charge, "pay_channel", "id", "\"C\":\"c_weixin\""), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_payment") != null
                && runner.page("page_payment").xulGetRenderContext().findItemById("qr_image").getAttrString("img.0") != null, 10_000));
        dialog = runner.page("page_payment");
    }

    @After
    public void closePages() {
        PayPages.closeAll(runner);
    }

    private String text(String id) {
        return dialog.xulGetRenderContext().findItemById(id).getAttrString("text");
    }

    @Test
    public void showsTheServersQrWithTheTimeLeftAndAPaidOrderEndsInSuccess() {
        assertTrue(dialog instanceof TransParentActivity);
        String orderId = backend.lastOrderId();
        // n60_a_21 is the QR request; it carries the current order id and the CP's notify URL.
        OttBackend.Request qr = PayPages.last(backend, "n60_a_21");
        assertEquals(orderId, qr.get("nns_order_id"));
        assertEquals("http://127.0.0.1:18090/web/notify", qr.get("nns_notify_url"));
        // The dialog shows the image URL exactly as built from the order id and the channel.
        assertEquals("http://127.0.0.1:18090/pay/qr?order_id=" + orderId + "&channel=c_weixin",
                dialog.xulGetRenderContext().findItemById("qr_image").getAttrString("img.0"));
        assertEquals("立即购买", text("dialog_title"));
        assertEquals("大诺影视", text("purchase_product_name"));
        assertEquals("¥9.90", text("product_price_label"));
        assertEquals("微信扫码完成支付", text("pay_method_tip"));
        // The full time of 10 minutes is shown before the countdown starts.
        assertTrue(text("time_remain"), text("time_remain").matches("请在.*10分钟.*内完成支付"));

        XulPage.invokeAction(dialog.xulGetRenderContext().findItemById("qr_image"), "loadImageSuccess");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(500));
        // 500 s after loadImageSuccess, about 100 s are left, so the remaining time is now shown
        // in seconds.
        assertTrue(text("time_remain"), text("time_remain").matches("请在.*\\d+秒.*内完成支付"));

        backend.markOrderPaid(orderId);
        // Success needs both the result page and the dialog finishing.
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null && dialog.isFinishing(), 10_000));
        assertTrue(AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("恭喜您，支付成功！"));
        assertEquals("0", PayPages.payResult("s-5").getStringExtra("state"));
    }

    @Test
    public void aFailedOrderShowsFailureAndTellsTheCp() {
        // The failure reason given to the backend reaches the CP unchanged, with state "-1" and
        // the channel's platform id.
        backend.markOrderFailed(backend.lastOrderId(), "card declined");
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null && dialog.isFinishing(), 10_000));
        assertTrue(AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("支付失败"));
        Intent toCp = PayPages.payResult("s-5");
        assertEquals("-1", toCp.getStringExtra("state"));
        assertEquals("card declined", toCp.getStringExtra("reason"));
        assertEquals("weixin_pay", toCp.getStringExtra("pay_platform_id"));
    }
}
