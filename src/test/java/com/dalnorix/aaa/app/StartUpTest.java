/*
 * Checks the app under Robolectric with no backend running: the application class, release type, a
 * string resource and an error text are in place before launch; the launch opens SplashActivity on
 * page_splash with a BootView as boot_view's external view; and with no server answering, start-up
 * ends on AuthErrorActivity within 60 s. The exceptionId must equal EXCEPTION_CONNECT_SERVER_ERROR
 * while the dialog shows error code 101200402, which ties that constant to the code the user sees.
 */
package com.dalnorix.aaa.app;

import android.app.Activity;
import android.os.Bundle;

import com.dalnorix.aaa.app.config.AppVersion;
import com.dalnorix.aaa.app.exception.ApplicationException;
import com.dalnorix.aaa.app.utils.AppStringHelper;
import com.dalnorix.aaa.app.widget.BootView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void launcherShowsSplashThenAuthErrorWhenNoBackendAnswers() {
        AppRunner runner = new AppRunner(false);
        assertTrue(AppRunner.app() instanceof App);
        assertTrue(App.isAppCreated);
        assertEquals(AppVersion.ReleaseType.Release, AppVersion.getReleaseType());
        assertEquals("账号", AppStringHelper.getStringById(AppStringHelper.ID_USERCENTER_ACCOUNT));
        assertTrue(ApplicationException.getErrorInfo("101200402").length() > 0);

        Activity splash = runner.launch();
        assertTrue(splash instanceof SplashActivity);
        XulBaseActivity page = (XulBaseActivity) splash;
        assertEquals("page_splash", page.xulGetCurPageId());
        // The boot view is an external view, so the check goes through getExternalView rather than
        // the XUL item itself.
        assertTrue(page.xulGetRenderContext().findItemById("boot_view").getExternalView() instanceof BootView);

        assertTrue(runner.runUntil(() -> runner.page("page_auth_error") != null, 60_000));
        XulBaseActivity error = runner.page("page_auth_error");
        assertTrue(error instanceof AuthErrorActivity);
        Bundle params = error.xulGetBehaviorParams();
        assertEquals(ApplicationException.EXCEPTION_CONNECT_SERVER_ERROR, params.getString("exceptionId"));
        // The dialog text is read from the page of the latest dialog Robolectric recorded.
        String dialog = AppRunner.texts(AppRunner.dialogPage(ShadowDialog.getLatestDialog()));
        assertTrue(dialog, dialog.contains("错误码：101200402"));
    }
}
