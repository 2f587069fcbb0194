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

/** The balance pay page (balance_pay_dialog) opened through UiManager.openUiPage with the params it reads. */
@RunWith(RobolectricTestRunner.class)
public class BossPayTest {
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
        PayPages.closeAll(runner);
    }

    private XulRenderContext open(String price) {
        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        ext.appendChild("product_id", "{\"PID\":\"p_dalnorix_week\",\"PT\":\"package\",\"PN\":\"大诺周包\",\"PR\":\"" + price
                + "\",\"PFID\":\"fee_dn_week\",\"PFN\":\"七天\",\"PAM\":\"7\",\"PUN\":\"day\",\"VLD\":\"2099-01-01\"}");
        ext.appendChild("channel_id", "{\"C\":\"c_boss\",\"P\":\"boss_pay\",\"PA\":\"partner_boss\",\"M\":\"boss_payment\",\"N\":\"余额支付\"}");
        ext.appendChild("cp_id", "quickpay");
        UiManager.openUiPage("balance_pay_dialog", ext);
        assertTrue(runner.runUntil(() -> runner.page("balance_pay_dialog") != null
                && runner.page("balance_pay_dialog").xulGetRenderContext().findItemById("user_buy_tip").getAttrString("text") != null, 10_000));
        XulBaseActivity page = runner.page("balance_pay_dialog");
        assertTrue(page instanceof TransParentActivity);
        return page.xulGetRenderContext();
    }

    private static String display(XulRenderContext page, String id) {
        return page.findItemById(id).getStyleString("display");
    }

    @Test
    public void enoughBalancePaysFromIt() {
        XulRenderContext page = open("9.90");
        String texts = AppRunner.texts(page);
        assertTrue(texts, texts.contains("账户余额：") && texts.contains("¥20.00") && texts.contains("大诺周包") && texts.contains("9.90元"));
        assertTrue(texts, texts.contains("确认支付") && !texts.contains("立即充值"));
        XulPage.invokeAction(page.findItemById("btn_ensure_pay"), "click");
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null
                && AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("支付失败"), 10_000));
        assertEquals("c_boss", PayPages.last(backend, "n60_a_1").get("nns_channel_id"));
        assertEquals(backend.lastOrderId(), PayPages.last(backend, "n60_a_32").get("nns_order_id"));
    }

    @Test
    public void tooLowABalanceOffersRecharge() {
        XulRenderContext page = open("29.90");
        assertEquals("block", display(page, "balance_less"));
        assertEquals("block", display(page, "btn_ensure_charge"));
        assertEquals("none", display(page, "btn_ensure_pay"));
        assertTrue(runner.runUntil(() -> page.findItemById("btn_ensure_charge") == page.getLayout().getFocus(), 2_000));
        XulPage.invokeAction(page.findItemById("btn_ensure_charge"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_my_recharge") != null, 5_000));
    }
}
