/*
 * Checks that a price of 29.90, more than the account balance, makes the balance pay page show the
 * low-balance block and the recharge button in place of the pay button, and that clicking recharge
 * leads to page_my_recharge.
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

public class BossPayRechargeTest extends BossPayPages {
    @Test
    public void tooLowABalanceOffersRecharge() {
        XulRenderContext page = open("29.90");
        assertEquals("block", display(page, "balance_less"));
        assertEquals("block", display(page, "btn_ensure_charge"));
        assertEquals("none", display(page, "btn_ensure_pay"));
        // Focus settles on the recharge button only after the page opens, so the click waits up to
        // 2 seconds for it.
        assertTrue(runner.runUntil(() -> page.findItemById("btn_ensure_charge") == page.getLayout().getFocus(), 2_000));
        XulPage.invokeAction(page.findItemById("btn_ensure_charge"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_my_recharge") != null, 5_000));
    }
}
