/*
 * Opens the two error pages through UiManager, checks what they show and checks that their button
 * finishes them. authError builds the exceptionId and exceptionMsg params, waits for both the page
 * and its tips dialog, and returns the dialog's texts, so cases check the text first and then act
 * on the latest dialog.
 */
package com.dalnorix.aaa.app;

import android.view.KeyEvent;

import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** page_auth_error (a tips dialog over AuthErrorActivity) and page_boss_error, opened as the app's pages open them. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPagesTest {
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
     * With msg null no exceptionMsg child is added, so the page must find its text from the id
     * alone, as 101300204 does.
     */
    private String authError(String id, String msg) {
        XulDataNode ext = XulDataNode.obtainDataNode("root");
        ext.appendChild("exceptionId", id);
        if (msg != null) {
            ext.appendChild("exceptionMsg", msg);
        }
        UiManager.openUiPage("page_auth_error", ext);
        // The wait needs both the page and a XulTipsDialog as the latest dialog, since the texts
        // are read from the dialog, not from the page.
        assertTrue(runner.runUntil(() -> runner.page("page_auth_error") != null
                && ShadowDialog.getLatestDialog() instanceof XulTipsDialog, 10_000));
        return AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void userOfflineErrorShowsTextAndCodeAndItsButtonClosesThePage() {
        String texts = authError("101300204", null);
        assertTrue(runner.page("page_auth_error") instanceof AuthErrorActivity);
        assertTrue(texts, texts.contains("用户已失效") && texts.contains("\"请联系客服！\"") && texts.contains("\"错误码：101300204\""));

        XulBaseActivity page = runner.page("page_auth_error");
        // The centre key goes to the dialog, and pressing its button must finish the page behind
        // it.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(page.isFinishing());
    }

    @Test
    public void unmappedErrorShowsTheCallersMessage() {
        // 300999 has no text of its own, so the caller's message is shown beside its error code.
        String texts = authError("300999", "账号已停用");
        assertTrue(texts, texts.contains("账号已停用") && texts.contains("\"错误码：300999\""));
    }

    @Test
    public void bossErrorPageClosesWithItsBackButton() {
        UiManager.openUiPage("page_boss_error");
        assertTrue(runner.runUntil(() -> runner.page("page_boss_error") != null, 10_000));
        XulBaseActivity boss = runner.page("page_boss_error");
        assertEquals("返回", boss.xulGetRenderContext().getLayout().getFocus().getAttrString("text"));
        boss.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(boss.isFinishing());
    }
}
