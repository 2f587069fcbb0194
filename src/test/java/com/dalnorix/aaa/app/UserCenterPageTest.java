/*
 * Opens the user center and checks what it builds from the backend. The template request carries
 * an empty template id. The user info component fills in name, balance, card id and background.
 * Each template entry gets its image in order. The sign-in entry shows the unsigned button and
 * opens sign_in_dialog, and the user info component opens recharge.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserCenterPageTest {
    private OttBackend backend;

    @Before
    public void startBackend() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void userCentreShowsTheUserAndTheTemplateEntries() {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity uc = TemplatePages.userCenter(runner);
        assertTrue(uc instanceof UserCenterActivity);
        OttBackend.Request template = backend.requests("n36_a_1").stream().filter(r -> r.has("nns_template_id")).findFirst().get();
        // The user center asks for its template with nns_template_id empty, while the vip zone
        // entry asks with vip_zone.
        assertEquals("", template.get("nns_template_id"));

        // the user info component, from user-info @sync_userinfo
        assertEquals("电视用户", TemplatePages.text(uc, "user_name"));
        assertEquals("20.00", TemplatePages.text(uc, "user_balance"));
        assertTrue(TemplatePages.text(uc, "smart_card_id").startsWith("账号"));
        assertEquals("http://127.0.0.1:18090/img/uc_bg_h.png", uc.xulGetRenderContext().findItemById("background_img").getStyleString("background-image"));

        // each entry with its title and image, in the template's order
        String[] titles = {"开通会员", "兑换卡", "我的观影券", "消费记录", "会员专区"};
        String[] images = {"uc_vip_n", "uc_exchange_n", "uc_cards_n", "uc_records_n", "uc_zone_n"};
        for (int i = 0; i < titles.length; i++) {
            XulView entry = TemplatePages.entry(uc, titles[i]);
            // Entry images sit in img.2 with a scale: prefix before the backend url; titles and
            // images are paired by index, so images must hold at least as many names as titles, in
            // the same order.
            assertEquals("scale:http://127.0.0.1:18090/img/" + images[i] + ".png", entry.getAttrString("img.2"));
        }

        // the sign-in activity window is open for its dates; once the sign record is in, its entry
        // shows the unsigned button and opens the sign-in dialog
        XulView enter = uc.xulGetRenderContext().findItemById("activity_enter");
        // The result is not asserted; the wait only gives the sign record time to arrive, and the
        // next assertion fails if it never did.
        runner.runUntil(() -> enter.getAttrString("img.0") != null, 5_000);
        assertEquals("file:///.assets/images/user_center/activity_btn_sign_default.png", enter.getAttrString("img.0"));
        Intent signIn = TemplatePages.click(enter);
        assertEquals("sign_in_dialog", signIn.getStringExtra("xul_page_id"));
        assertEquals("1704038400000", signIn.getBundleExtra("xul_behavior_params").getString("sign_start_date"));

        // the user info component opens the recharge page
        Intent recharge = TemplatePages.click(uc.xulGetRenderContext().findItemsByClass("custom_user_info").get(0));
        assertEquals("page_my_recharge", recharge.getStringExtra("xul_page_id"));
    }
}
