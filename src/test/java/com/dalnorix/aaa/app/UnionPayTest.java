/*
 * Drives balance pay end to end. A pay broadcast opens the product order page. Choosing c_weixin
 * places an order whose id is kept, and switching to c_boss opens the pay dialog. The dialog's
 * UnionPay QR reuses that earlier order id. A first password is refused with no charge sent and
 * the dialog left open. Once the backend decides charges with markOrderPaid, a second password
 * charges the order, and the pay result for session s-7 has state 0.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dalnorix.aaa.app.widget.XulPasswordInputDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UnionPayTest extends UnionPayPages {
    @Test
    public void balancePayAsksThePasswordThenOrdersAndADecidedChargeTakesThePriceOffTheBalance() {
        // The extras name the cp, product, session and package of the calling app; s-7 is the
        // session whose result is checked at the end.
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.pay").putExtra("cp_id", "dalnorix")
                .putExtra("products", "p_dalnorix_week").putExtra("session_id", "s-7").putExtra("package_name", "com.cp.app"));
        assertTrue(runner.runUntil(() -> runner.page("page_product_order") != null
                && !runner.page("page_product_order").xulGetRenderContext().findItemsByClass("product").isEmpty(), 20_000));
        XulRenderContext order = runner.page("page_product_order").xulGetRenderContext();
        XulPage.invokeAction(order.findItemsByClass("product").get(0), "click");
        XulPage.invokeAction(PayPages.withData(order, "pay_channel", "id", "\"C\":\"c_weixin\""), "click");
        // Waiting for the QR image means the c_weixin order has been placed, so lastOrderId gives
        // that order's id.
        assertTrue(runner.runUntil(() -> order.findItemById("qr_img").getAttrString("img.0") != null, 5_000));
        String qrOrder = backend.lastOrderId();
        XulPage.invokeAction(PayPages.withData(order, "pay_channel", "id", "\"C\":\"c_boss\""), "click");

        XulBaseActivity pay = payDialog();
        assertTrue(runner.runUntil(() -> pay.xulGetRenderContext().findItemById("qr_code").getAttrString("img.0") != null, 5_000));
        // The UnionPay QR url carries qrOrder, the order made for c_weixin, with the channel set
        // to c_unionpay.
        assertEquals("http://127.0.0.1:18090/pay/qr?order_id=" + qrOrder + "&channel=c_unionpay",
                pay.xulGetRenderContext().findItemById("qr_code").getAttrString("img.0"));
        assertTrue(text(pay, "title").contains("大诺周包") && text(pay, "title").contains("9.9"));
        // 20.00 is the balance the backend reports, the same one the user center shows; the 9.90
        // price fits within it, so the tip offers balance pay.
        assertTrue(text(pay, "balance").contains("20.00"));
        assertEquals("按【确认键】选择使用余额支付", text(pay, "tips_balance_insufficient"));
        assertEquals("余额支付", text(pay, "positive_button"));

        XulPage.invokeAction(pay.xulGetRenderContext().findItemById("positive_button"), "click");
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof XulPasswordInputDialog, 3_000));
        Dialog password = ShadowDialog.getLatestDialog();
        XulRenderContext box = AppRunner.dialogPage(password);
        // Runs the loop for 500 ms with a condition that is never true, letting the password
        // dialog settle before typing.
        runner.runUntil(() -> false, 500);
        typePassword(box, "135791");
        assertTrue(runner.runUntil(() -> box.findItemById("input_tip").getAttrString("text") != null, 5_000));
        assertTrue(box.findItemById("input_tip").getAttrString("text").contains("密码输入错误"));
        assertTrue(password.isShowing());
        // No n60_a_32 request yet: the refused password stopped before any charge.
        assertTrue(backend.requests("n60_a_32").isEmpty());

        // From here the backend settles each charge with markOrderPaid, so the next charge
        // succeeds.
        backend.decideCharges(backend::markOrderPaid);
        typePassword(box, "246810");
        assertTrue(runner.runUntil(() -> !backend.requests("n60_a_32").isEmpty() && runner.page("pay_states") != null
                && AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("恭喜您，支付成功！"), 10_000));
        assertFalse(password.isShowing());
        // The last n60_a_1 request is the c_boss order, priced at the product's 9.90.
        OttBackend.Request order1 = PayPages.last(backend, "n60_a_1");
        assertEquals("c_boss", order1.get("nns_channel_id"));
        assertEquals("9.90", order1.get("nns_money"));
        OttBackend.Request charge = PayPages.last(backend, "n60_a_32");
        assertEquals(backend.lastOrderId(), charge.get("nns_order_id"));
        // The charge reply carries the new balance: 20.00 minus 9.90 gives 10.10.
        assertTrue(charge.reply, charge.reply.contains("<data>10.10</data>"));
        assertEquals("0", PayPages.payResult("s-7").getStringExtra("state"));
    }
}
