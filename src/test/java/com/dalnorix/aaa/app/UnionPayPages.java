/*
 * Shared setup for the pay-dialog tests. One backend serves the whole class, a freshly launched
 * app is waited on until the user center is up before each test, and every page is closed after
 * it. payDialog waits until page_pay_dialog is open and its balance text is filled, and subclasses
 * call it before reading or clicking anything. typePassword fills the password boxes one digit
 * each and then clicks ensure_btn.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.dalnorix.aaa.app.widget.XulPasswordInputDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pay dialog (page_pay_dialog): UnionPay QR on the left, balance pay behind the pay password on
 * the right. Each case is a class of its own, so each runs in a fresh app process.
 */
@RunWith(RobolectricTestRunner.class)
abstract class UnionPayPages {
    /**
     * WEEK and BOSS are the JSON values a caller places in the pay dialog's ext_info as product_id
     * and channel_id; UnionPayWaiverTest swaps the 9.90 price in WEEK to make the balance fall
     * short.
     */
    static final String WEEK = "{\"PID\":\"p_dalnorix_week\",\"PT\":\"package\",\"PN\":\"大诺周包\",\"PR\":\"9.90\",\"PFID\":\"fee_dn_week\","
            + "\"PFN\":\"七天\",\"PAM\":\"7\",\"PUN\":\"day\",\"VLD\":\"2099-01-01\"}";
    static final String BOSS = "{\"C\":\"c_boss\",\"P\":\"boss_pay\",\"PA\":\"partner_boss\",\"M\":\"boss_payment\",\"N\":\"余额支付\"}";
    static OttBackend backend;
    AppRunner runner;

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
    public void logIn() {
        // A new AppRunner per test, so each case launches its own app.
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
        // let the rest of the start-up (collect lists, token check) land before the pay page asks
        runner.runUntil(() -> false, 3_000);
    }

    @After
    public void closePages() {
        PayPages.closeAll(runner);
    }

    XulBaseActivity payDialog() {
        // The balance text is checked as well as the page, because the page can exist before its
        // data has filled it in.
        assertTrue(runner.runUntil(() -> runner.page("page_pay_dialog") != null
                && runner.page("page_pay_dialog").xulGetRenderContext().findItemById("balance").getAttrString("text") != null, 30_000));
        return runner.page("page_pay_dialog");
    }

    static String text(XulBaseActivity page, String id) {
        return page.xulGetRenderContext().findItemById(id).getAttrString("text");
    }

    /** Types the six digits into the password boxes, the way the input method fills them. */
    static void typePassword(XulRenderContext dialog, String digits) {
        // i steps through digits in step with the boxes, so digits needs at least as many
        // characters as there are edit_box items or substring throws; extra characters are
        // ignored.
        int i = 0;
        for (XulView box : dialog.findItemsByClass("edit_box")) {
            ((EditText) box.getExternalView()).setText(digits.substring(i, i + 1));
            i++;
        }
        // Clicking ensure_btn submits whatever the boxes now hold.
        XulPage.invokeAction(dialog.findItemById("ensure_btn"), "click");
    }

}
