/*
 * Drives the points mall and its exchange records: the test logs in, opens the promotion center,
 * goes to the mall, and exchanges the first goods twice, once with the card provider up and once
 * with it down. It then checks that the record list shows the failed exchange with a retry that
 * succeeds once the provider is back. awaitDialog and exchangeFirstGoods chain dialogs by waiting
 * for a latest dialog other than the one before it.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Intent;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Exchange records (page_exchange_record, from the points mall): states and retrying a failed card. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeRecordTest {
    private OttBackend backend;
    private final AppRunner runner = new AppRunner(false);

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Waits up to 10 seconds for a showing latest dialog that differs from not, so a dialog
     * already seen is never taken for the next one; with not null, any shown dialog counts.
     */
    private Dialog awaitDialog(Dialog not) {
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != not && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog d, String id) {
        XulPage.invokeAction(AppRunner.dialogPage(d).findItemById(id), "click");
    }

    /** Exchanges the mall's first goods (the movie ticket) and returns the result dialog, still open. */
    private Dialog exchangeFirstGoods(XulRenderContext mall, Dialog last) {
        XulPage.invokeAction(mall.findItemsByClass("exchange_product_item_class").get(0), "click");
        Dialog confirm = awaitDialog(last);
        click(confirm, "positive_button");
        // The result dialog is awaited against the confirm dialog, which stays the latest until
        // the result shows.
        return awaitDialog(confirm);
    }

    @Test
    public void failedCardExchangeShowsFailedAndRetryExchangesIt() {
        runner.launch();
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadUserInfo() != null, 30_000));
        runner.start(new Intent("com.dalnorix.aaa.app.show.promotion.center").putExtra("integral_type_id", "sign_in_intergral"));
        // Runs a fixed second with a never-true condition, letting the promotion center settle
        // before point_mall is clicked.
        runner.runUntil(() -> false, 1_000);
        XulPage.invokeAction(runner.page("page_promotion_center").xulGetRenderContext().findItemById("point_mall"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_integral_mall") != null
                && runner.page("page_integral_mall").xulGetRenderContext().findItemsByClass("exchange_product_item_class").size() == 2, 30_000));
        XulRenderContext mall = runner.page("page_integral_mall").xulGetRenderContext();

        // one card exchanged; then the card provider is down: the points are spent, the card is not activated
        Dialog ok = exchangeFirstGoods(mall, null);
        assertTrue(AppRunner.texts(AppRunner.dialogPage(ok)).contains("恭喜您，兑换成功！"));
        click(ok, "positive_button");
        backend.externalCardsDown(true);
        Dialog failed = exchangeFirstGoods(mall, ok);
        assertTrue(AppRunner.texts(AppRunner.dialogPage(failed)).contains("卡券激活失败，请稍后重试"));
        click(failed, "positive_button");

        XulPage.invokeAction(mall.findItemById("title_exchange_record"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_exchange_record") != null && AppRunner.texts(
                runner.page("page_exchange_record").xulGetRenderContext()).contains("兑换失败"), 30_000));
        XulRenderContext records = runner.page("page_exchange_record").xulGetRenderContext();
        String shown = AppRunner.texts(records);
        assertTrue(shown, shown.contains("积分兑换观影券") && shown.contains("-50") && shown.contains("已兑换") && shown.contains("重试"));

        backend.externalCardsDown(false);
        // The provider is restored before 重试 is clicked, so the retried activation succeeds.
        XulPage.invokeAction(ShownView.withText(records.getLayout(), "重试"), "click");
        Dialog done = awaitDialog(failed);
        assertTrue(AppRunner.texts(AppRunner.dialogPage(done)).contains("恭喜您，兑换成功！"));
        // The list refreshes after the retry and drops both the failure text and the 重试 button.
        assertTrue(runner.runUntil(() -> !AppRunner.texts(records).contains("兑换失败"), 10_000));
        assertEquals(false, AppRunner.texts(records).contains("重试"));
    }
}
