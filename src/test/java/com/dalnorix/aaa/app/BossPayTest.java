/*
 * Pays 9.90 from the balance on the balance pay page and follows the result: the backend is set to
 * mark the charge paid, both pages close, and the user centre shows 20.00 − 9.90 = 10.10; the
 * recorded backend requests then prove the channel, the order id and the reply.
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
import static org.junit.Assert.assertTrue;

public class BossPayTest extends BossPayPages {
    @Test
    public void aDecidedChargeClosesThePagesAndTheUserCentreShowsTheLowerBalance() {
        XulRenderContext page = open("9.90");
        String texts = AppRunner.texts(page);
        assertTrue(texts, texts.contains("账户余额：") && texts.contains("¥20.00") && texts.contains("大诺周包") && texts.contains("9.90元"));
        assertTrue(texts, texts.contains("确认支付") && !texts.contains("立即充值"));
        // decideCharges is set before the click, so the charge request the click sends is answered
        // as paid.
        backend.decideCharges(backend::markOrderPaid);
        XulPage.invokeAction(page.findItemById("btn_ensure_pay"), "click");
        assertTrue(runner.runUntil(() -> runner.page("pay_states") == null && runner.page("balance_pay_dialog") == null
                && "10.10".equals(TemplatePages.text(runner.page("page_user_center"), "user_balance")), 10_000));
        assertEquals("c_boss", PayPages.last(backend, "n60_a_1").get("nns_channel_id"));
        OttBackend.Request charge = PayPages.last(backend, "n60_a_32");
        // The charge request must name the order the backend issued last, tying the charge to this
        // purchase.
        assertEquals(backend.lastOrderId(), charge.get("nns_order_id"));
        assertTrue(charge.reply, charge.reply.contains("<data>10.10</data>"));
    }
}
