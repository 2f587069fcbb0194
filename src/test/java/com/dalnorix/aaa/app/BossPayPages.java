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

/**
 * The balance pay page (balance_pay_dialog) opened through UiManager.openUiPage with the params it
 * reads. Each case is a class of its own, so each runs in a fresh app process.
 */
@RunWith(RobolectricTestRunner.class)
abstract class BossPayPages {
    static OttBackend backend;
    AppRunner runner;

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
        // let the rest of the start-up (collect lists, token check) land before the pay page asks
        runner.runUntil(() -> false, 3_000);
    }

    @After
    public void closePages() {
        PayPages.closeAll(runner);
    }

    XulRenderContext open(String price) {
        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        ext.appendChild("product_id", "{\"PID\":\"p_dalnorix_week\",\"PT\":\"package\",\"PN\":\"大诺周包\",\"PR\":\"" + price
                + "\",\"PFID\":\"fee_dn_week\",\"PFN\":\"七天\",\"PAM\":\"7\",\"PUN\":\"day\",\"VLD\":\"2099-01-01\"}");
        ext.appendChild("channel_id", "{\"C\":\"c_boss\",\"P\":\"boss_pay\",\"PA\":\"partner_boss\",\"M\":\"boss_payment\",\"N\":\"余额支付\"}");
        ext.appendChild("cp_id", "quickpay");
        UiManager.openUiPage("balance_pay_dialog", ext);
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
