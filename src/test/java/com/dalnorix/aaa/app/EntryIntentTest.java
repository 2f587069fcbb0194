/*
 * Starts the app once per entry action with the same two extras, and checks that each action opens
 * its own page in a SplashActivity with the extras passed on as that page's behaviour params.
 */
package com.dalnorix.aaa.app;

import android.app.Activity;
import android.content.Intent;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EntryIntentTest {
    private OttBackend backend;

    @Before
    public void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void eachEntryActionOpensItsPageWithTheIntentExtrasAsParams() {
        // Pairs of an intent action and the page id it must open.
        String[][] entries = {
                {"com.dalnorix.aaa.app.show.user.center", "page_user_center"},
                {"com.dalnorix.aaa.app.show.product.list", "page_product_order"},
                {"com.dalnorix.aaa.app.show.my.card", "page_my_cards"},
                {"com.dalnorix.aaa.app.show.recharge", "page_my_recharge"},
                {"com.dalnorix.aaa.app.show.third.recharge", "page_third_recharge_union"},
                {"com.dalnorix.aaa.app.show.exchange.card", "page_exchange"},
                {"com.dalnorix.aaa.app.show.consumption.history", "page_my_consumption"},
                {"com.dalnorix.aaa.app.third.login", "page_third_login"},
                {"com.dalnorix.aaa.app.show.promotion.center", "page_promotion_center"}};
        AppRunner runner = new AppRunner(false);
        // One runner serves every entry, so all of them share one app process.
        for (String[] entry : entries) {
            // Every action resolves to SplashActivity, which then shows the page for that action;
            // cp_id and product_id must reach the page unchanged.
            Activity a = runner.start(new Intent(entry[0]).putExtra("cp_id", "cp_demo").putExtra("product_id", "p1"));
            assertTrue(entry[0], a instanceof SplashActivity);
            XulBaseActivity page = (XulBaseActivity) a;
            // Each assertion message is the action, so a failure names the entry that broke.
            assertEquals(entry[0], entry[1], page.xulGetCurPageId());
            assertEquals(entry[0], "cp_demo", page.xulGetBehaviorParams().getString("cp_id"));
            assertEquals(entry[0], "p1", page.xulGetBehaviorParams().getString("product_id"));
            a.finish();
        }
    }
}
