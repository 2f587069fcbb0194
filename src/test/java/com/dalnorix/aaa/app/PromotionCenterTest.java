/*
 * Checks the promotion centre that another app opens for sign-in points. The checks cover the
 * signed-day count, the points label, daily sign-in with its repeat guard, and the entry for other
 * promotions. open() launches the app, waits until user info is cached and starts the page by
 * intent. It then waits for real values and idles two more seconds so that later answers do not
 * overwrite what the tests read. The backend is static, on port 18090.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Promotion centre (page_promotion_center): signed days, points, daily sign-in and its entries.
 * Robolectric runs {@code @BeforeClass} around each method, so each starts a fresh backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionCenterTest {
    private static OttBackend backend;
    /**
     * Created per test instance, so each test method starts with its own runner.
     */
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

    /**
     * The page as another app opens it for the sign-in points, once it shows the user's points;
     * the app has started first and logged the box in (the page does not).
     */
    private XulRenderContext open() {
        runner.launch();
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadUserInfo() != null, 30_000));
        // The integral_type_id extra names which points the page is opened for.
        runner.start(new Intent("com.dalnorix.aaa.app.show.promotion.center").putExtra("integral_type_id", "sign_in_intergral"));
        XulRenderContext page = runner.page("page_promotion_center").xulGetRenderContext();
        assertTrue(runner.runUntil(() -> text(page, "sign_count") != null
                && String.valueOf(text(page, "integral_count")).matches("我的积分: [1-9]\\d*"), 30_000));
        // the page asks for the points on render and again on resume: let both answers land
        runner.runUntil(() -> false, 2_000);
        return page;
    }

    private static String text(XulRenderContext page, String id) {
        return page.findItemById(id).getAttrString("text");
    }

    @Test
    public void signingInAddsTheDayAndThePoints() {
        XulRenderContext page = open();
        assertTrue(text(page, "integral_count"), text(page, "integral_count").equals("我的积分: 100"));
        // The spaces around the number keep "0" from also matching counts such as "10".
        assertTrue(text(page, "sign_count"), text(page, "sign_count").contains("  0 "));

        XulPage.invokeAction(page.findItemById("sign_in_immediatly"), "click");
        assertTrue(runner.runUntil(() -> "恭喜您获得10积分！".equals(ToastText.text()), 10_000));
        assertTrue(runner.runUntil(() -> text(page, "sign_count").contains("  1 "), 10_000));
        // The wait's result is ignored so that the assertEquals below reports the actual label if
        // 110 never appears.
        runner.runUntil(() -> text(page, "integral_count").equals("我的积分: 110"), 10_000);
        assertEquals("我的积分: 110", text(page, "integral_count"));

        XulPage.invokeAction(page.findItemById("sign_in_immediatly"), "click");
        // A second sign-in on the same day is refused with a toast instead of adding points again.
        assertTrue(runner.runUntil(() -> "今天已经签到过了，明天再来吧".equals(ToastText.text()), 10_000));
    }

    @Test
    public void otherPromotionIsNotOpenYet() {
        XulRenderContext page = open();
        XulPage.invokeAction(page.findItemById("other_promotion"), "click");
        assertTrue(runner.runUntil(() -> "活动未开启".equals(ToastText.text()), 5_000));
    }
}
