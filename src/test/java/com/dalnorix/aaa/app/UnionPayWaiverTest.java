/*
 * Opens the pay dialog directly with ext_info for cp quickpay, marked as an sp purchase, whose
 * balance pay skips the password dialog. The first click places one order and charges at once. No
 * charge decision is set on the backend here, so the reply still shows 20.00 and the result page
 * shows failure. Raising the price to 29.90 leaves the balance short. The button then offers
 * recharge, which opens page_my_recharge and finishes the pay dialog.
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

public class UnionPayWaiverTest extends UnionPayPages {
    @Test
    public void aCpThatWaivesThePasswordChargesAtOnceUndecidedFailsAndTooLowABalanceGoesToRecharge() {
        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        ext.appendChild("product_id", WEEK);
        ext.appendChild("channel_id", BOSS);
        ext.appendChild("cp_id", "quickpay");
        ext.appendChild("is_sp_purchase", "true");
        UiManager.openUiPage("page_pay_dialog", ext);
        XulBaseActivity pay = payDialog();
        // Orders are counted before the click, so the check below sees exactly one new order.
        int orders = backend.requests("n60_a_1").size();
        XulPage.invokeAction(pay.xulGetRenderContext().findItemById("positive_button"), "click");
        assertTrue(runner.runUntil(() -> backend.requests("n60_a_32").size() > 0 && runner.page("pay_states") != null
                && AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("支付失败")
                && PayPages.last(backend, "n60_a_32").reply.contains("<data>20.00</data>"), 10_000));
        assertFalse(ShadowDialog.getLatestDialog() instanceof XulPasswordInputDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(orders + 1, backend.requests("n60_a_1").size());

        PayPages.closeAll(runner);
        // 29.90 is above the 20.00 balance, so the same ext_info now yields the recharge state.
        ext.getChildNode("product_id").setValue(WEEK.replace("9.90", "29.90"));
        UiManager.openUiPage("page_pay_dialog", ext);
        XulBaseActivity shortOfMoney = payDialog();
        assertEquals("余额不足，按【确认键】充值", text(shortOfMoney, "tips_balance_insufficient"));
        assertEquals("立即充值", text(shortOfMoney, "positive_button"));
        XulPage.invokeAction(shortOfMoney.xulGetRenderContext().findItemById("positive_button"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_my_recharge") != null, 5_000));
        assertTrue(shortOfMoney.isFinishing());
    }
}
