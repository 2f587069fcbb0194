/*
 * Plays a CP app's login request end to end. Setup sends the login broadcast with a session id,
 * package name and cp id, waits for the third-login page, and lets it settle. Helpers focus views
 * by id, type into their EditText and press the centre key. The tests then read the error tip, the
 * backend's recorded requests and the result broadcast. They cover phone-and-code login, input
 * checks, a wrong code and QR polling.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A CP app asks for a login by broadcast and gets the result broadcast back. */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {
    /**
     * Action of the broadcast the app sends back to the CP app.
     */
    private static final String RESULT = "com.dalnorix.aaa.app.third.login.result";
    private OttBackend backend;
    private AppRunner runner;
    private XulBaseActivity page;

    @Before
    public void openLoginPage() {
        backend = new OttBackend(18090);
        backend.start();
        runner = new AppRunner(false);
        AppRunner.app().sendBroadcast(new Intent("com.dalnorix.aaa.app.authorities.third.login")
                .putExtra("session_id", "sess-1").putExtra("package_name", "com.example.cp").putExtra("cp_id", "cp_a"));
        assertTrue(runner.runUntil(() -> runner.page("page_third_login") != null, 10_000));
        page = runner.page("page_third_login");
        runner.runUntil(() -> false, 3_000);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private XulView view(String id) {
        return page.xulGetRenderContext().findItemById(id);
    }

    private void type(String id, String text) {
        // Focus moves to the field before its text is set. The checks then run when focus later
        // leaves it, which is how inputMistakes reads each tip.
        page.xulGetRenderContext().doRequestFocus(view(id));
        ((EditText) view(id).getExternalView()).setText(text);
    }

    private void focus(String id) {
        page.xulGetRenderContext().doRequestFocus(view(id));
    }

    private void press(String id) {
        focus(id);
        // Only a key-down is dispatched, after focus is moved to the view.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /**
     * Static so ThirdLoginNoPackageTest can share it. It scans every broadcast the shadow
     * application recorded and returns the first with the RESULT action, or null if none was sent.
     */
    static Intent result() {
        List<Intent> sent = shadowOf(AppRunner.app()).getBroadcastIntents();
        for (Intent i : sent) {
            if (RESULT.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private List<OttBackend.Request> logins(String type) {
        // Keeps only the n215_a_2 logins whose nns_login_type equals type: "aaa" for a code login,
        // "ticket" for QR.
        List<OttBackend.Request> list = backend.requests("n215_a_2");
        list.removeIf(r -> !type.equals(r.get("nns_login_type")));
        return list;
    }

    private String tip() {
        XulView err = view("err_label");
        // Null while err_label has the hide class, otherwise its text.
        return err.hasClass("hide") ? null : err.getAttrString("text");
    }

    @Test
    public void phoneAndVerifyCodeLogInAndTheCpGetsTheUser() {
        // The login page is hosted by SplashActivity.
        assertTrue(page instanceof SplashActivity);
        type("phone_number_label", "13800138000");
        press("verify_btn");
        // verifyCode gives the code the backend issued for that number. The test waits for it,
        // checks the number went upstream, then waits for the button to show its waiting label.
        assertTrue(runner.runUntil(() -> backend.verifyCode("13800138000") != null, 10_000));
        assertEquals("13800138000", backend.requests("n217_a_10").get(0).get("nns_user_telephone"));
        assertTrue(runner.runUntil(() -> view("verify_btn").getAttrString("text").startsWith("获取中"), 2_000));

        String code = backend.verifyCode("13800138000");
        type("code_label", code);
        press("commit_btn");
        // On success the result is addressed to the requesting package, with state 300000 and the
        // user. The session, cp id and package are echoed back, and the page finishes.
        assertTrue(runner.runUntil(() -> result() != null, 10_000));
        Intent r = result();
        assertEquals("com.example.cp", r.getPackage());
        assertEquals("300000", r.getStringExtra("state"));
        assertEquals("13800138000", r.getStringExtra("user_id"));
        assertEquals("电视用户", r.getStringExtra("user_name"));
        assertEquals("sess-1", r.getStringExtra("session_id"));
        assertEquals("cp_a", r.getStringExtra("cp_id"));
        assertEquals("com.example.cp", r.getStringExtra("package_name"));
        // The typed code goes upstream as nns_code of the "aaa" login.
        assertEquals(code, logins("aaa").get(0).get("nns_code"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void inputMistakesShowTheirTipsAndSendNothing() {
        // An empty number, one with a letter, and one of the right length but starting with 2 each
        // show their own tip once focus moves to verify_btn. The button stays disabled, so the
        // press that follows sends nothing.
        type("phone_number_label", "");
        focus("verify_btn");
        assertEquals("手机号不能为空", tip());
        type("phone_number_label", "1380013800a");
        focus("verify_btn");
        assertEquals("手机号必须为数字", tip());
        type("phone_number_label", "23800138000");
        focus("verify_btn");
        assertEquals("手机号格式不正确", tip());
        assertTrue(view("verify_btn").hasClass("class-disable"));
        press("verify_btn");

        // A valid number re-enables verify_btn as soon as focus leaves the field.
        type("phone_number_label", "13800138000");
        focus("code_label");
        assertFalse(view("verify_btn").hasClass("class-disable"));
        // Five digits and an empty code each get their own tip when focus reaches commit_btn, and
        // pressing it sends nothing.
        type("code_label", "12345");
        focus("commit_btn");
        assertEquals("验证码必须为6位数字", tip());
        press("commit_btn");
        type("code_label", "");
        focus("commit_btn");
        assertEquals("验证码不能为空", tip());
        press("commit_btn");

        // After two seconds there is still no code request, no code login and no result broadcast.
        runner.runUntil(() -> false, 2_000);
        assertTrue(backend.requests("n217_a_10").isEmpty());
        assertTrue(logins("aaa").isEmpty());
        assertEquals(null, result());
    }

    @Test
    public void aWrongCodeTellsTheCpTheLoginFailed() {
        type("phone_number_label", "13800138000");
        press("verify_btn");
        assertTrue(runner.runUntil(() -> backend.verifyCode("13800138000") != null, 10_000));
        // Picks a code sure to differ from the real one: "111111" when the real code is "000000",
        // otherwise "000000".
        String wrong = backend.verifyCode("13800138000").equals("000000") ? "111111" : "000000";
        type("code_label", wrong);
        press("commit_btn");
        assertTrue(runner.runUntil(() -> result() != null, 10_000));
        // A failed login still sends a result, with state 300200 and no user id, and the page
        // shows the failure tip.
        assertEquals("300200", result().getStringExtra("state"));
        assertEquals(null, result().getStringExtra("user_id"));
        assertEquals("登录失败,请稍候再试!", tip());
    }

    @Test
    public void scanningTheQrCodeLogsInAfterPolling() {
        focus("weixin_login_btn");
        // Focusing the QR button alone starts a ticket login. The QR request goes out as n217_a_16
        // with nns_type weixin_mp.
        assertTrue(runner.runUntil(() -> !logins("ticket").isEmpty(), 10_000));
        String url = view("weixin_qr_code").getAttrString("img.0");
        String ticket = url.substring(url.indexOf("ticket=") + 7);
        assertEquals("weixin_mp", backend.requests("n217_a_16").get(0).get("nns_type"));
        // Six unscanned seconds give no result.
        runner.runUntil(() -> false, 6_000);
        assertEquals(null, result());

        backend.scanTicket(ticket, "wx_user_7");
        assertTrue(runner.runUntil(() -> result() != null, 12_000));
        assertEquals("300000", result().getStringExtra("state"));
        assertEquals("wx_user_7", result().getStringExtra("user_id"));
        assertEquals("com.example.cp", result().getPackage());
        // At least two ticket logins, all with the same ticket, show the page polls with one
        // ticket until it is scanned.
        assertTrue(logins("ticket").size() >= 2);
        for (OttBackend.Request r : logins("ticket")) {
            assertEquals(ticket, r.get("nns_ticket"));
        }
    }
}
