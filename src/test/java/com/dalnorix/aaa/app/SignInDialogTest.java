/*
 * Logs in against a backend on port 18090, then opens the sign-in dialog either from the user
 * centre's activity_enter item or directly through UiManager, and the state dialog through
 * UiManager, and checks their items. login waits until user info is cached, and awaitSignInDialog
 * waits until the first calendar slot no longer shows its placeholder text starting with 第, so
 * calendar reads come after the data fill. The tests count n217_a_42 requests to show that the
 * sign-in is sent once even when the dialog opens a second time, and compare calendar images with
 * the SIGNED asset.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in dialog and sign-in state dialog, opened from the user centre. Robolectric runs
 * {@code @BeforeClass} around each method, so each starts a fresh backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInDialogTest {
    /**
     * Image path that a calendar day carries when the dialog marks it signed.
     */
    private static final String SIGNED = "file:///.assets/images/sign_in_dialog/signed.png";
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

    private void login() {
        runner.launch();
        // A cached user info is taken as the sign that the login has finished.
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadUserInfo() != null, 30_000));
    }

    /** The sign-in dialog now open, once its calendar is filled in (the last slot is set either way). */
    private XulBaseActivity awaitSignInDialog() {
        assertTrue(runner.runUntil(() -> runner.page("sign_in_dialog") != null && !runner.page("sign_in_dialog")
                .xulGetRenderContext().findItemsByClass("calendar").get(0).getAttrString("text").startsWith("第"), 30_000));
        return runner.page("sign_in_dialog");
    }

    private XulView signEntry() {
        XulBaseActivity uc = runner.page("page_user_center");
        // Returns null while the user centre is not open, so callers can poll it inside runUntil.
        return uc == null ? null : uc.xulGetRenderContext().findItemById("activity_enter");
    }

    @Test
    public void userCentreSignEntrySignsInOnceAndShowsTheCalendar() {
        login();
        // The entry is clicked only after it carries a begin_date attribute.
        assertTrue(runner.runUntil(() -> signEntry() != null && signEntry().getAttrString("begin_date") != null, 30_000));
        XulView entry = signEntry();

        XulPage.invokeAction(entry, "click");
        XulBaseActivity dialog = awaitSignInDialog();
        List<OttBackend.Request> records = backend.requests("n217_a_43");
        // The latest n217_a_43 request must ask from midnight, its begin time ending in 00:00:00.
        assertTrue(records.get(records.size() - 1).get("nns_begin_time").endsWith(" 00:00:00"));
        // The first opening sends exactly one n217_a_42 request.
        assertEquals(1, backend.requests("n217_a_42").size());
        assertEquals("未签到", dialog.xulGetRenderContext().findItemById("last_sign_item").getAttrString("text"));

        // Clicks the shown OK button found by its text and expects the dialog to finish.
        XulPage.invokeAction(ShownView.withText(dialog.xulGetRenderContext().getLayout(), "确定"), "click");
        assertTrue(runner.runUntil(dialog::isFinishing, 5_000));
        XulPage.invokeAction(entry, "click");
        awaitSignInDialog();
        // Opening the dialog again must not send another n217_a_42, so the count stays at 1.
        assertEquals(1, backend.requests("n217_a_42").size());
    }

    @Test
    public void calendarMarksTheSignedDaysFromTheStartDate() {
        login();
        XulDataNode ext = XulDataNode.obtainDataNode("extInfo");
        // The start date is two days before now (2 × 86 400 000 ms), so counting from it slots 0
        // and 1 are past days and slot 2 is today.
        ext.appendChild("sign_start_date", String.valueOf(System.currentTimeMillis() - 2 * 86_400_000L));
        UiManager.openUiPage("sign_in_dialog", ext);
        XulRenderContext dialog = awaitSignInDialog().xulGetRenderContext();
        // The wait targets the signed image on slot 2, since that image is set after the calendar
        // text is filled.
        assertTrue(runner.runUntil(() -> SIGNED.equals(dialog.findItemsByClass("calendar").get(2).getAttrString("img.0")), 10_000));
        List<XulView> days = dialog.findItemsByClass("calendar");
        assertEquals("未签到", days.get(0).getAttrString("text"));
        assertEquals("未签到", days.get(1).getAttrString("text"));
        assertEquals("", days.get(2).getAttrString("text"));
        // The day after today has no image.
        assertNull(days.get(3).getAttrString("img.0"));
    }

    @Test
    public void stateDialogShowsItsContentUntilOk() {
        login();
        XulDataNode ext = XulDataNode.obtainDataNode("extInfo");
        ext.appendChild("content", "活动还未开始，敬请期待");
        UiManager.openUiPage("sign_state_dialog", ext);
        assertTrue(runner.runUntil(() -> runner.page("sign_state_dialog") != null && "活动还未开始，敬请期待".equals(
                runner.page("sign_state_dialog").xulGetRenderContext().findItemById("content").getAttrString("text")), 10_000));
        XulBaseActivity state = runner.page("sign_state_dialog");
        XulPage.invokeAction(ShownView.withText(state.xulGetRenderContext().getLayout(), "确定"), "click");
        assertTrue(runner.runUntil(state::isFinishing, 5_000));
    }
}
