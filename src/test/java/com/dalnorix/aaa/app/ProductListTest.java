/*
 * Checks the VIP product list that the user centre's "开通会员" entry opens. The list must show group
 * headers before their products and a price. Clicking the month product must open the discount
 * list with that product's id in its parameters. A fresh backend on port 18090 is started before
 * each test and stopped after it.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The VIP product list the user centre's "开通会员" entry opens (act m_open_buy_vip_page). */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {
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

    @Test
    public void vipEntryListsTheGroupsAndAProductOpensItsDiscountList() {
        XulBaseActivity userCenter = TemplatePages.userCenter(runner);
        XulPage.invokeAction(TemplatePages.entry(userCenter, "开通会员"), "click");
        // The product list is ready only once it holds product_item views, not as soon as the page
        // exists.
        assertTrue(runner.runUntil(() -> runner.page("page_usercenter_product_list") != null
                && !runner.page("page_usercenter_product_list").xulGetRenderContext().findItemsByClass("product_item").isEmpty(), 20_000));
        XulBaseActivity list = runner.page("page_usercenter_product_list");
        assertTrue(list instanceof ProductListActivity);
        String texts = AppRunner.texts(list.xulGetRenderContext());
        // Group headers are substrings of product names ("会员" is in "月度会员"). indexOf returns the
        // first occurrence, so each comparison holds only if the header text comes before its
        // products.
        assertTrue(texts, texts.indexOf("会员") < texts.indexOf("月度会员") && texts.indexOf("月度会员") < texts.indexOf("影视包")
                && texts.indexOf("影视包") < texts.indexOf("七天影视包") && texts.contains("30.00元"));

        XulView month = null;
        // The loop keeps the last item named "月度会员". If there is none, month stays null.
        for (XulView v : list.xulGetRenderContext().findItemsByClass("product_item")) {
            month = "月度会员".equals(v.getDataString("name")) ? v : month;
        }
        XulPage.invokeAction(month, "click");
        assertTrue(runner.runUntil(() -> runner.page("page_usercenter_discount_list") != null, 10_000));
        String productId = runner.page("page_usercenter_discount_list").xulGetBehaviorParams().getString("productId");
        // The productId parameter is a JSON-like string, so only the "PID":"p_vip_month" pair in
        // it is matched.
        assertTrue(productId, productId.contains("\"PID\":\"p_vip_month\""));
    }
}
