/*
 * Walks the points mall the way a user reaches it. The app is launched, the cached user info is
 * awaited, the promotion centre is opened by intent, and its point_mall item is clicked. openMall
 * returns only once the mall has bound both goods and the point count. goods finds a product item
 * by its bound name, and confirmExchange accepts the confirm dialog and reads the result dialog.
 * The tests compare the shown texts with the backend's recorded n224_a_7 and n218_a_5 calls and
 * the refreshed point count.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Intent;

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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Points mall (page_integral_mall, opened from the promotion centre): points, goods, exchanging.
 * Robolectric runs {@code @BeforeClass} around each method, so each starts a fresh backend.
 */
@RunWith(RobolectricTestRunner.class)
public class IntegralMallTest {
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

    /** The app started, then the promotion centre from another app, then its points mall entry. */
    private XulRenderContext openMall() {
        runner.launch();
        // No page is opened until ProviderCacheManager holds user info, so the promotion centre
        // and mall start with the user known.
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadUserInfo() != null, 30_000));
        runner.start(new Intent("com.dalnorix.aaa.app.show.promotion.center").putExtra("integral_type_id", "sign_in_intergral"));
        // A fixed second so the promotion centre has built its layout before point_mall is looked
        // up.
        runner.runUntil(() -> false, 1_000);
        XulPage.invokeAction(runner.page("page_promotion_center").xulGetRenderContext().findItemById("point_mall"), "click");
        // Ready means three things: the page exists, exactly two goods are bound, and the point
        // count has text. Waiting on less could let the test read a half-filled mall.
        assertTrue(runner.runUntil(() -> runner.page("page_integral_mall") != null
                && runner.page("page_integral_mall").xulGetRenderContext().findItemsByClass("exchange_product_item_class").size() == 2
                && runner.page("page_integral_mall").xulGetRenderContext().findItemById("title_integral_count").getAttrString("text") != null, 30_000));
        return runner.page("page_integral_mall").xulGetRenderContext();
    }

    private static XulView goods(XulRenderContext mall, String name) {
        for (XulView v : mall.findItemsByClass("exchange_product_item_class")) {
            if (name.equals(v.getDataString("name"))) {
                return v;
            }
        }
        // Null when no product item is bound to that name.
        return null;
    }

    /** Confirms the exchange dialog and returns the text of the result dialog that follows. */
    private String confirmExchange(String costText) {
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5_000));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(AppRunner.texts(AppRunner.dialogPage(confirm)).contains(costText));
        XulPage.invokeAction(AppRunner.dialogPage(confirm).findItemById("positive_button"), "click");
        // The result dialog is told apart from the confirm dialog by identity. Without that check,
        // the confirm dialog's text would be read again as the result.
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        return AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void exchangesACardForPointsAndActivatesIt() {
        XulRenderContext mall = openMall();
        // Read before exchanging so the last check can expect exactly 50 fewer; for example, 120
        // before means 70 after.
        int points = Integer.parseInt(mall.findItemById("title_integral_count").getAttrString("text"));
        String shown = AppRunner.texts(mall);
        assertTrue(shown, shown.contains("观影券") && shown.contains("50 积分兑换") && shown.contains("七天影视包"));

        XulPage.invokeAction(goods(mall, "观影券"), "click");
        String result = confirmExchange("即将消耗 <font color=\"#ff9966\">50</font> 积分兑换该产品");
        assertTrue(result, result.contains("恭喜您，兑换成功！"));
        // The last call of each api is used, so only this exchange's request is checked.
        List<OttBackend.Request> exchanged = backend.requests("n224_a_7");
        assertEquals("g_ticket", exchanged.get(exchanged.size() - 1).get("nns_exchange_id"));
        List<OttBackend.Request> activated = backend.requests("n218_a_5");
        // The card won by the exchange is activated at once; its serial number starts with EX.
        assertTrue(activated.get(activated.size() - 1).get("nns_card_sn").startsWith("EX"));
        assertTrue(runner.runUntil(() -> String.valueOf(points - 50).equals(mall.findItemById("title_integral_count").getAttrString("text")), 10_000));
    }

    @Test
    public void tooFewPointsShowsTheServersReason() {
        XulRenderContext mall = openMall();
        XulPage.invokeAction(goods(mall, "七天影视包"), "click");
        // The seven-day package costs 500 points, more than the account holds here, so the
        // server's refusal text must appear in the result dialog.
        String result = confirmExchange("即将消耗 <font color=\"#ff9966\">500</font> 积分兑换该产品");
        assertTrue(result, result.contains("积分不足，无法兑换该商品"));
    }
}
