/*
 * Checks two dialogs on the user centre: the arrears tip that sends the user to recharge, and the
 * error dialog that a template page shows when its data request fails. Each test starts a local
 * backend on port 18090 and stops it afterwards.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Intent;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseDialogsTest {
    private OttBackend backend;

    @Before
    public void startBackend() {
        // The backend must be running to open the user centre; the test stops it partway through
        // to cause the failure.
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void stopBackend() {
        // Stopping an already stopped backend is expected here, since the test stops it first.
        backend.stop();
    }

    @Test
    public void arrearsAskForRechargeAndAFailedTemplateShowsTheErrorDialog() {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity uc = TemplatePages.userCenter(runner);

        // a user in arrears who asks for VIP is sent to recharge first
        ProviderCacheManager.persistentString("base_boss_arrearage", "true");
        // With the arrears flag persisted, the entry click yields no intent to start; the recharge
        // tip dialog is shown instead.
        assertEquals(null, TemplatePages.click(TemplatePages.entry(uc, "开通会员")));
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertTrue(recharge instanceof XulTipsDialog);
        XulRenderContext page = AppRunner.dialogPage(recharge);
        // The tip text is filled in after the dialog appears, so the test waits up to 1 s of app
        // time for it.
        assertTrue(runner.runUntil(() -> AppRunner.texts(page).contains("您的基础包已过期，需要先充值才能购买。"), 1_000));
        assertEquals("去充值", page.findItemById("positive_button").getAttrString("text"));
        // Invokes the button's click action directly, as a key press on it would.
        com.dalnorix.xul.XulPage.invokeAction(page.findItemById("positive_button"), "click");
        assertTrue(runner.runUntil(() -> runner.page("page_my_recharge") != null, 5_000));
        // The recharge page is opened with isShowBalance set to "true", and the tip dialog is
        // gone.
        assertEquals("true", runner.page("page_my_recharge").xulGetBehaviorParams().getString("isShowBalance"));
        assertTrue(!recharge.isShowing());

        // the server gone, a template page cannot get its data: the error dialog with the code
        backend.stop();
        // This click yields an intent, and the test starts it itself with the runner.
        Intent open = TemplatePages.click(TemplatePages.entry(uc, "会员专区"));
        runner.start(open);
        // Waits for a dialog other than the recharge tip whose text contains the error code
        // 101200402.
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() != recharge
                && AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog())).contains("错误码：101200402"), 10_000));
        String text = AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog()));
        // The full dialog text is the assertion message, so a failure shows what the dialog said.
        assertTrue(text, text.contains("请联系客服！"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
