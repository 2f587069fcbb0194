/*
 * Checks page_my_cards first with nothing redeemed, then after two codes are redeemed on the
 * exchange page. openCards starts the page and waits until one of its three sections is displayed.
 * redeem types a code with key events, presses enter, and waits for a new n218_a_5 call and its
 * dialog. shown counts a section as visible unless its display style is none.
 */
package com.dalnorix.aaa.app;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulRenderContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** My cards (page_my_cards): the empty view, then the exchanged cards and owned tickets. */
@RunWith(RobolectricTestRunner.class)
public class MyCardsTest {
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

    private XulRenderContext openCards() {
        runner.start(new Intent("com.dalnorix.aaa.app.show.my.card"));
        XulRenderContext page = runner.page("page_my_cards").xulGetRenderContext();
        // Any one of the three sections showing means the page has its data, whichever state it is
        // in.
        assertTrue(runner.runUntil(() -> shown(page, "both_empty_tip") || shown(page, "exchanged_films_record")
                || shown(page, "my_own_cards"), 30_000));
        return page;
    }

    /** Redeems a code on the exchange page the way a person does: digits, then OK. */
    private void redeem(String code) {
        Activity a = runner.start(new Intent("com.dalnorix.aaa.app.show.exchange.card"));
        assertTrue(runner.runUntil(() -> ProviderCacheManager.loadUserInfo() != null, 30_000));
        // Digits only: each char maps to KEYCODE_0 plus (c - '0'), so '8' becomes KEYCODE_8; any
        // other char would give a wrong key code.
        for (char c : (code).toCharArray()) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (c - '0')));
        }
        // The count taken before enter lets the wait tell this redemption's call from earlier
        // ones.
        int before = backend.requests("n218_a_5").size();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(runner.runUntil(() -> backend.requests("n218_a_5").size() > before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        // Dismissing the result and finishing the page leave nothing open for the next redeem or
        // openCards.
        ShadowDialog.getLatestDialog().dismiss();
        a.finish();
    }

    private static boolean shown(XulRenderContext page, String id) {
        return !"none".equals(page.findItemById(id).getStyleString("display"));
    }

    @Test
    public void showsBothEmptyThenExchangedCardsAndOwnedTickets() {
        XulRenderContext page = openCards();
        assertTrue(shown(page, "both_empty_tip"));
        assertTrue(!shown(page, "exchanged_films_record") && !shown(page, "my_own_cards"));

        // After these two codes, both sections must show, as checked below.
        redeem("8810000000000001");
        redeem("8820000000000001");
        page = openCards();
        assertTrue(shown(page, "exchanged_films_record") && shown(page, "my_own_cards"));
        String texts = AppRunner.texts(page);
        assertTrue(texts, texts.contains("状态：使用中") && texts.contains("状态：未使用") && texts.contains("兑换来源：大诺影视") && texts.contains("(大诺影视)")
                && texts.contains("剩余<font color='#df8358'><big><b>1</b></big></font>次"));
    }
}
