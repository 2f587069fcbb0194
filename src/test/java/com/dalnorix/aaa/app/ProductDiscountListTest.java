/*
 * Walks the order flow for one VIP product. The flow starts at the user centre's "开通会员" entry,
 * picks "月度会員" from the product list, offers its single discount rule, and creates a WeChat QR
 * order. The flow ends on the success page once the backend marks the order paid. Each test gets a
 * fresh backend on port 18090 and a new AppRunner. The withData helper finds items by a substring
 * of their data, so item order on the page does not matter.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The discount list of one product, opened from the VIP product list: the order flow for that product. */
@RunWith(RobolectricTestRunner.class)
public class ProductDiscountListTest {
    private OttBackend backend;
    private AppRunner runner;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
        runner = new AppRunner(false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Returns the first item of class cls whose data field contains value as a substring, for
     * example class "product_item", field "name", value "月度会员". If no item matches, it fails with
     * every text on the page so the failure is readable.
     */
    private static XulView withData(XulRenderContext page, String cls, String field, String value) {
        for (XulView v : page.findItemsByClass(cls)) {
            String data = v.getDataString(field);
            if (data != null && data.contains(value)) {
                return v;
            }
        }
        throw new AssertionError("no " + cls + " with " + value + " in " + AppRunner.texts(page));
    }

    @Test
    public void oneProductsRulesAreOfferedAndAPaidQrOrderEndsInSuccess() {
        XulBaseActivity userCenter = TemplatePages.userCenter(runner);
        XulPage.invokeAction(TemplatePages.entry(userCenter, "开通会员"), "click");
        // Waits for items as well as the page, because the page can exist before its product_item
        // views are filled in.
        assertTrue(runner.runUntil(() -> runner.page("page_usercenter_product_list") != null
                && !runner.page("page_usercenter_product_list").xulGetRenderContext().findItemsByClass("product_item").isEmpty(), 20_000));
        XulPage.invokeAction(withData(runner.page("page_usercenter_product_list").xulGetRenderContext(), "product_item", "name", "月度会员"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_usercenter_discount_list") != null
                && !runner.page("page_usercenter_discount_list").xulGetRenderContext().findItemsByClass("product").isEmpty(), 20_000));
        XulRenderContext page = runner.page("page_usercenter_discount_list").xulGetRenderContext();
        // The month product offers exactly one rule.
        assertEquals(1, page.findItemsByClass("product").size());
        String texts = AppRunner.texts(page);
        // Both the discounted price and the original price are expected in the shown texts.
        assertTrue(texts, texts.contains("连续三个月") && texts.contains("72.00") && texts.contains("（原价90.0元）"));

        XulPage.invokeAction(page.findItemsByClass("product").get(0), "click");
        XulPage.invokeAction(withData(page, "pay_channel", "id", "c_weixin"), "click");
        XulView qr = page.findItemById("qr_img");
        // The QR image attribute appears only after the order has been placed, so it is the signal
        // to inspect the order request.
        assertTrue(runner.runUntil(() -> qr.getAttrString("img.0") != null, 5_000));
        // n60_a_1 is the order request; the first one recorded must carry the chosen product and
        // the discounted amount.
        List<OttBackend.Request> orders = backend.requests("n60_a_1");
        assertEquals("p_vip_month", orders.get(0).get("nns_product_id"));
        assertEquals("72.00", orders.get(0).get("nns_money"));

        // Paying the newest order on the backend side is what moves the app to the pay_states
        // page.
        backend.markOrderPaid(backend.lastOrderId());
        assertTrue(runner.runUntil(() -> runner.page("pay_states") != null, 10_000));
        String result = AppRunner.texts(runner.page("pay_states").xulGetRenderContext());
        assertTrue(result, result.contains("月度会员") && result.contains("3个月"));
    }
}
