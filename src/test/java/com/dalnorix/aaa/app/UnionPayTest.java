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

/** The pay dialog (page_pay_dialog): UnionPay QR on the left, balance pay behind the pay password on the right. */
@RunWith(RobolectricTestRunner.class)
public class UnionPayTest {
    private static final String WEEK = "{\"PID\":\"p_dalnorix_week\",\"PT\":\"package\",\"PN\":\"大诺周包\",\"PR\":\"9.90\",\"PFID\":\"fee_dn_week\","
            + "\"PFN\":\"七天\",\"PAM\":\"7\",\"PUN\":\"day\",\"VLD\":\"2099-01-01\"}";
    private static final String BOSS = "{\"C\":\"c_boss\",\"P\":\"boss_pay\",\"PA\":\"partner_boss\",\"M\":\"boss_payment\",\"N\":\"余额支付\"}";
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

    private XulBaseActivity payDialog() {
        assertTrue(runner.runUntil(() -> runner.page("page_pay_dialog") != null
                && runner.page("page_pay_dialog").xulGetRenderContext().findItemById("balance").getAttrString("text") != null, 10_000));
        return runner.page("page_pay_dialog");
    }

    private static String text(XulBaseActivity page, String id) {
        return page.xulGetRenderContext().findItemById(id).getAttrString("text");
    }

    /** Types the six digits into the password boxes, the way the input method fills them. */
    private static void typePassword(XulRenderContext dialog, String digits) {
        int i = 0;
        for (XulView box : dialog.findItemsByClass("edit_box")) {
            ((EditText) box.getExternalView()).setText(digits.substring(i, i + 1));
            i++;
        }
        XulPage.invokeAction(dialog.findItemById("ensure_btn"), "click");
    }

    @Test
    public void balancePayAsksThePasswordThenOrdersAndPaysFromTheBalance() {
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.pay").putExtra("cp_id", "dalnorix")
                .putExtra("products", "p_dalnorix_week").putExtra("session_id", "s-7").putExtra("package_name", "com.cp.app"));
        assertTrue(runner.runUntil(() -> runner.page("page_product_order") != null
                && !runner.page("page_product_order").xulGetRenderContext().findItemsByClass("product").isEmpty(), 20_000));
        XulRenderContext order = runner.page("page_product_order").xulGetRenderContext();
        XulPage.invokeAction(order.findItemsByClass("product").get(0), "click");
        XulPage.invokeAction(PayPages.withData(order, "pay_channel", "id", "\"C\":\"c_weixin\""), "click");
        assertTrue(runner.runUntil(() -> order.findItemById("qr_img").getAttrString("img.0") != null, 5_000));
        String qrOrder = backend.lastOrderId();
        XulPage.invokeAction(PayPages.withData(order, "pay_channel", "id", "\"C\":\"c_boss\""), "click");

        XulBaseActivity pay = payDialog();
        assertTrue(runner.runUntil(() -> pay.xulGetRenderContext().findItemById("qr_code").getAttrString("img.0") != null, 5_000));
        assertEquals("http://127.0.0.1:18090/pay/qr?order_id=" + qrOrder + "&channel=c_unionpay",
                pay.xulGetRenderContext().findItemById("qr_code").getAttrString("img.0"));
        assertTrue(text(pay, "title").contains("大诺周包") && text(pay, "title").contains("9.9"));
        assertTrue(text(pay, "balance").contains("20.00"));
        assertEquals("按【确认键】选择使用余额支付", text(pay, "tips_balance_insufficient"));
        assertEquals("余额支付", text(pay, "positive_button"));

        XulPage.invokeAction(pay.xulGetRenderContext().findItemById("positive_button"), "click");
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof XulPasswordInputDialog, 3_000));
        Dialog password = ShadowDialog.getLatestDialog();
        XulRenderContext box = AppRunner.dialogPage(password);
        runner.runUntil(() -> false, 500);
        typePassword(box, "135791");
        assertTrue(runner.runUntil(() -> box.findItemById("input_tip").getAttrString("text") != null, 5_000));
        assertTrue(box.findItemById("input_tip").getAttrString("text").contains("密码输入错误"));
        assertTrue(password.isShowing());
        assertTrue(backend.requests("n60_a_32").isEmpty());

        typePassword(box, "246810");
        assertTrue(runner.runUntil(() -> !backend.requests("n60_a_32").isEmpty() && runner.page("pay_states") != null
                && AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("支付失败"), 10_000));
        assertFalse(password.isShowing());
        OttBackend.Request order1 = PayPages.last(backend, "n60_a_1");
        assertEquals("c_boss", order1.get("nns_channel_id"));
        assertEquals("9.90", order1.get("nns_money"));
        assertEquals(backend.lastOrderId(), PayPages.last(backend, "n60_a_32").get("nns_order_id"));
        assertEquals("-1", PayPages.payResult("s-7").getStringExtra("state"));
    }

    @Test
    public void aCpThatWaivesThePasswordPaysAtOnceAndTooLowABalanceGoesToRecharge() {
        XulDataNode ext = XulDataNode.obtainDataNode("ext_info");
        ext.appendChild("product_id", WEEK);
        ext.appendChild("channel_id", BOSS);
        ext.appendChild("cp_id", "quickpay");
        ext.appendChild("is_sp_purchase", "true");
        UiManager.openUiPage("page_pay_dialog", ext);
        XulBaseActivity pay = payDialog();
        int orders = backend.requests("n60_a_1").size();
        XulPage.invokeAction(pay.xulGetRenderContext().findItemById("positive_button"), "click");
        assertTrue(runner.runUntil(() -> backend.requests("n60_a_32").size() > 0 && runner.page("pay_states") != null
                && AppRunner.texts(runner.page("pay_states").xulGetRenderContext()).contains("支付失败"), 10_000));
        assertFalse(ShadowDialog.getLatestDialog() instanceof XulPasswordInputDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(orders + 1, backend.requests("n60_a_1").size());

        PayPages.closeAll(runner);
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
