/*
 * Pays a CP charge of 3.20 from the balance. A pay broadcast opens page_third_recharge_union, its
 * balance button opens the pay dialog, and confirming that dialog asks for a password before the
 * charge is made. runner, backend, payDialog and typePassword come from UnionPayPages.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.aaa.app.widget.XulPasswordInputDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A CP app's charge (is_charge) paid from the balance: page_third_recharge_union, then the pay dialog. */
public class ThirdRechargeBalanceTest extends UnionPayPages {
    @Test
    public void balancePayOfAChargeAsksThePasswordAndADecidedChargeTakesThePriceOffTheBalance() {
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.pay").putExtra("is_charge", "true")
                .putExtra("cp_id", "dalnorix").putExtra("cp_name", "大诺影视").putExtra("order_price", "3.20")
                .putExtra("product_id", "coin_320").putExtra("session_id", "s-10").putExtra("package_name", "com.cp.app"));
        assertTrue(runner.runUntil(() -> runner.page("page_third_recharge_union") != null
                && runner.page("page_third_recharge_union").xulGetRenderContext().findItemById("qr_img").getAttrString("img.0") != null, 20_000));
        XulPage.invokeAction(runner.page("page_third_recharge_union").xulGetRenderContext().findItemById("boss_pay_btn"), "click");
        XulBaseActivity pay = payDialog();
        // Choosing the balance makes a new n60_a_20 order on channel c_boss.
        assertEquals("c_boss", PayPages.last(backend, "n60_a_20").get("nns_pay_channel_id"));
        XulPage.invokeAction(pay.xulGetRenderContext().findItemById("positive_button"), "click");
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof XulPasswordInputDialog, 3_000));
        XulRenderContext box = AppRunner.dialogPage(ShadowDialog.getLatestDialog());
        // A short run lets the password dialog settle before the backend rule is set.
        runner.runUntil(() -> false, 500);
        // The charge rule is set before the password is typed, so the charge that typing starts
        // finds its order marked paid.
        backend.decideCharges(backend::markOrderPaid);
        typePassword(box, "246810");
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null
                && AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("恭喜您，支付成功！"), 10_000));
        OttBackend.Request charge = PayPages.last(backend, "n60_a_21");
        assertEquals(backend.lastOrderId(), charge.get("nns_order_id"));
        // The reply's data is the balance left after taking off 3.20, here 16.80; on failure the
        // whole reply is the message.
        assertTrue(charge.reply, charge.reply.contains("<data>16.80</data>"));
        assertEquals("0", PayPages.payResult("s-10").getStringExtra("state"));
    }
}
