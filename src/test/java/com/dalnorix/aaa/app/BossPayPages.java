/*
 * Shared opener for the balance pay page cases: open builds the ext_info params, opens the page
 * through UiManager and waits until it is ready, and display reads one item's display style, so
 * each case can check which blocks and buttons the page shows.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.XulBaseActivity;

import static org.junit.Assert.assertTrue;

/**
 * The balance pay page (balance_pay_dialog) opened through UiManager.openUiPage with the params it
 * reads, after the same log-in as the pay dialog's cases. Each case is a class of its own, so each
 * runs in a fresh app process.
 */
abstract class BossPayPages extends UnionPayPages {
    XulRenderContext open(String price) {
        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        // The product id is WEEK with its "9.90" swapped for the given price, so open("9.90")
        // keeps it as is and open("29.90") asks for 29.90 in its place.
        ext.appendChild("product_id", WEEK.replace("9.90", price));
        ext.appendChild("channel_id", BOSS);
        ext.appendChild("cp_id", "quickpay");
        UiManager.openUiPage("balance_pay_dialog", ext);
        // The page only counts as ready once user_buy_tip has text, so no case reads a half-filled
        // page; the wait allows up to 30 seconds.
        assertTrue(runner.runUntil(() -> runner.page("balance_pay_dialog") != null
                && runner.page("balance_pay_dialog").xulGetRenderContext().findItemById("user_buy_tip").getAttrString("text") != null, 30_000));
        XulBaseActivity page = runner.page("balance_pay_dialog");
        assertTrue(page instanceof TransParentActivity);
        return page.xulGetRenderContext();
    }

    static String display(XulRenderContext page, String id) {
        return page.findItemById(id).getStyleString("display");
    }
}
