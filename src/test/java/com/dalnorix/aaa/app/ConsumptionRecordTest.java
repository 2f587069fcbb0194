/*
 * Drives the consumption records page end to end: login starts the launcher and waits for the
 * cached user info, the backend is seeded with a paid order for that user, openRecords opens the
 * page by its intent action, and clicking a record either unsubscribes through a confirmation
 * dialog or opens the renew list. login must run before orderPaid, since the order is tied to the
 * id it returns; the backend's recorded n219_a_23 requests show what the app sent.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Consumption records (page_my_consumption): purchased packages, bills, renew and unsubscribe.
 * Robolectric runs {@code @BeforeClass} around each method, so each starts a fresh backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionRecordTest {
    private static OttBackend backend;
    private final AppRunner runner = new AppRunner(false);

    @BeforeClass
    public static void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Logs the box in (launcher start) and returns the user id the backend knows it by. */
    private String login() {
        runner.launch();
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadUserInfo() != null, 30_000));
        return ProviderCacheManager.loadUserInfo().getChildNodeValue("id");
    }

    /** The consumption page as another app opens it, once its purchased list is shown. */
    private XulRenderContext openRecords() {
        runner.start(new Intent("com.dalnorix.aaa.app.show.consumption.history"));
        // Waiting for at least one record_item, not just the page, means the purchased list has
        // loaded; an empty list times out after 30 seconds.
        assertTrue(runner.runUntil(() -> runner.page("page_my_consumption") != null
                && !runner.page("page_my_consumption").xulGetRenderContext().findItemsByClass("record_item").isEmpty(), 30_000));
        return runner.page("page_my_consumption").xulGetRenderContext();
    }

    /**
     * Returns the first record_item whose product_id attribute equals productId, or null when none
     * does; productId must not be null, and "" matches an item with an empty product id, as the
     * last test relies on.
     */
    private static XulView record(XulRenderContext page, String productId) {
        for (XulView v : page.findItemsByClass("record_item")) {
            if (productId.equals(v.getAttrString("product_id"))) {
                return v;
            }
        }
        return null;
    }

    /** Clicks the positive button of the tips dialog now shown, after checking its text. */
    private void confirmDialog(String text) {
        // Waits up to 5 seconds for the latest dialog to be showing; the text assertion reports
        // the dialog's texts when it fails.
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5_000));
        Dialog d = ShadowDialog.getLatestDialog();
        XulRenderContext dialog = AppRunner.dialogPage(d);
        assertTrue(AppRunner.texts(dialog), AppRunner.texts(dialog).contains(text));
        XulPage.invokeAction(dialog.findItemById("positive_button"), "click");
    }

    @Test
    public void showsPackagesAndBillsAndUnsubscribesAutoRenewal() {
        String user = login();
        // A c_boss order with true is the kind whose record click leads to the unsubscribe
        // confirmation below.
        backend.orderPaid(user, "p_vip_month", "c_boss", true);
        XulRenderContext page = openRecords();
        String shown = AppRunner.texts(page);
        assertTrue(shown, shown.contains("月度会员") && shown.contains("30.00元") && shown.contains("30.0元"));
        assertEquals("none", page.findItemById("no_consumption_record").getStyleString("display"));

        XulPage.invokeAction(record(page, "p_vip_month"), "click");
        confirmDialog("退订后本月还可继续使用，下月不再进行扣款续费。");
        assertTrue(runner.runUntil(() -> "退订成功".equals(ToastText.text()), 10_000));
        List<OttBackend.Request> calls = backend.requests("n219_a_23");
        // The last n219_a_23 request is the unsubscribe call, and it must name the clicked
        // product.
        assertEquals("p_vip_month", calls.get(calls.size() - 1).get("nns_product_id"));
    }

    @Test
    public void renewOpensTheDiscountListOfTheProduct() {
        String user = login();
        // A c_weixin order with false makes the same click open the discount list instead of a
        // dialog.
        backend.orderPaid(user, "p_vip_month", "c_weixin", false);
        XulRenderContext page = openRecords();
        XulPage.invokeAction(record(page, "p_vip_month"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_usercenter_discount_list") != null, 30_000));
        assertTrue(runner.page("page_usercenter_discount_list").xulGetBehaviorParams().getString("productId").contains("p_vip_month"));
    }

    @Test
    public void unsubscribingAnItemWithoutProductIdToastsAndCallsNothing() {
        String user = login();
        backend.orderPaid(user, "", "c_boss", true);
        // Counting n219_a_23 requests before the click lets the end check that no unsubscribe call
        // was added.
        int calls = backend.requests("n219_a_23").size();
        XulRenderContext page = openRecords();
        XulPage.invokeAction(record(page, ""), "click");
        confirmDialog("退订后本月还可继续使用");
        assertTrue(runner.runUntil(() -> "退订失败，产品id不存在".equals(ToastText.text()), 5_000));
        assertEquals(calls, backend.requests("n219_a_23").size());
    }
}
