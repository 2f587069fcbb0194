/*
 * Acts as a CP app asking for a payment. The app gets either the pay broadcast that
 * PaymentBroadcastReceiver takes or the product list intent started directly. The test checks the
 * page opened, its behaviour params, the n219_a_5 product query, and the caller details kept in
 * PaymentBroadcastReceiver.cpHolder. payRequest builds the shared request, shownProducts waits
 * until page_product_order has bound at least one product, and last reads an api's newest call.
 * is_charge set to true leads to the third recharge page instead, and an empty cp_id leads
 * nowhere.
 */
package com.dalnorix.aaa.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dalnorix.aaa.app.payment.PaymentBroadcastReceiver;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A CP app asks for a payment: the broadcast PaymentBroadcastReceiver takes, and the product list intent. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRequestTest {
    /** One server for the class, as the one app process of its tests logs in once. */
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
    public void setUp() {
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
    }

    /**
     * products is a comma-separated id list; it reaches the order page as productIds and the
     * backend as nns_product_id.
     */
    private static Intent payRequest() {
        return new Intent("com.dalnorix.aaa.app.authorities.pay")
                .putExtra("cp_id", "dalnorix")
                .putExtra("products", "p_dalnorix_month,p_dalnorix_week")
                .putExtra("session_id", "s-1")
                .putExtra("package_name", "com.cp.app");
    }

    /** The texts of the page once its product list is bound. */
    private String shownProducts() {
        assertTrue(runner.runUntil(() -> runner.page("page_product_order") != null
                && !runner.page("page_product_order").xulGetRenderContext().findItemsByClass("product").isEmpty(), 20_000));
        return AppRunner.texts(runner.page("page_product_order").xulGetRenderContext());
    }

    private static OttBackend.Request last(String api) {
        List<OttBackend.Request> calls = backend.requests(api);
        // Throws when the api was never called, so it is read only after the products have loaded.
        return calls.get(calls.size() - 1);
    }

    @Test
    public void purchaseBroadcastOpensTheOrderPageWithTheCpProducts() {
        AppRunner.app().sendBroadcast(payRequest());
        String texts = shownProducts();
        // Only the two requested products are shown; a product not in the request must not appear.
        assertTrue(texts, texts.contains("三个月八折") && texts.contains("大诺周包") && !texts.contains("大诺日包"));
        // The receiver opens the order page through the product list action, the same one the last
        // test starts directly.
        Intent opened = runner.started.get(runner.started.size() - 1);
        assertEquals("com.dalnorix.aaa.app.show.product.list", opened.getAction());
        Bundle params = runner.page("page_product_order").xulGetBehaviorParams();
        assertEquals("dalnorix", params.getString("cpId"));
        assertEquals("p_dalnorix_month,p_dalnorix_week", params.getString("productIds"));
        OttBackend.Request query = last("n219_a_5");
        assertEquals("p_dalnorix_month,p_dalnorix_week", query.get("nns_product_id"));
        assertEquals("dalnorix", query.get("nns_cp_id"));
        // cpHolder keeps the caller's package name from the request.
        assertEquals("com.cp.app", PaymentBroadcastReceiver.cpHolder.packageName);
    }

    @Test
    public void backOnTheOrderPageStartsTheCallingApp() throws Exception {
        // Registering a launcher activity for com.cp.app gives the package manager a main activity
        // to resolve for the caller's package.
        ComponentName launcher = new ComponentName("com.cp.app", "com.cp.app.Main");
        shadowOf(AppRunner.app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(AppRunner.app().getPackageManager()).addIntentFilterForActivity(launcher, main);
        AppRunner.app().sendBroadcast(payRequest());
        shownProducts();
        runner.page("page_product_order").onBackPressed();
        // Back on the order page starts that launcher, in a new task.
        Intent back = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(launcher, back.getComponent());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void chargeBroadcastOpensTheThirdRechargePage() {
        // With is_charge, the recharge page shows cp_name, and cpHolder.products holds product_id
        // rather than the products list.
        AppRunner.app().sendBroadcast(payRequest().putExtra("is_charge", "true").putExtra("cp_name", "大诺影视")
                .putExtra("order_price", "9.90").putExtra("product_id", "coin_990").putExtra("cp_order_id", "cp-order-1"));
        assertTrue(runner.runUntil(() -> runner.page("page_third_recharge_union") != null && runner.page("page_third_recharge_union")
                .xulGetRenderContext().findItemById("product_name").getAttrString("text") != null, 10_000));
        XulBaseActivity page = runner.page("page_third_recharge_union");
        assertEquals("com.dalnorix.aaa.app.show.third.recharge", page.getIntent().getAction());
        assertEquals("大诺影视", page.xulGetRenderContext().findItemById("product_name").getAttrString("text"));
        assertEquals("coin_990", PaymentBroadcastReceiver.cpHolder.products);
    }

    @Test
    public void requestWithoutCpIdIsRefused() {
        // Counting started intents first shows that nothing at all was started, not just that no
        // order page appeared.
        int before = runner.started.size();
        AppRunner.app().sendBroadcast(payRequest().putExtra("cp_id", ""));
        // A fixed wait, since a refused request gives nothing to wait for.
        runner.runUntil(() -> false, 2_000);
        assertEquals(before, runner.started.size());
        assertNull(runner.page("page_product_order"));
    }

    @Test
    public void productListIntentOpensTheSameOrderPage() {
        // Started directly, the page reads productIds and cpId from the intent's extras and shows
        // only the week product.
        runner.start(new Intent("com.dalnorix.aaa.app.show.product.list")
                .putExtra("productIds", "p_dalnorix_week").putExtra("cpId", "dalnorix"));
        String texts = shownProducts();
        assertTrue(texts, texts.contains("大诺周包") && !texts.contains("三个月八折"));
    }
}
