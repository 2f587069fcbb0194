/*
 * Follows the user centre's 会员专区 entry to the template page it opens and checks that page against
 * the local OttBackend: the request it made, its background, its list component, its asset list
 * and its items' own actions. A fresh backend is started before each test and stopped after it.
 * TemplatePages launches the user centre, finds entries by their shown text and clicks them. A
 * click returns the intent rather than starting it, so the test reads the intent first and then
 * starts it itself with runner.start.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.os.Bundle;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TemplatePageTest {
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
    public void templateEntryOpensTheTemplateItNamesWithItsList() {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity uc = TemplatePages.userCenter(runner);

        // click only takes the intent from the application shadow, so page_template is not running
        // until runner.start below.
        Intent open = TemplatePages.click(TemplatePages.entry(uc, "会员专区"));
        assertEquals("page_template", open.getStringExtra("xul_page_id"));
        Bundle params = open.getBundleExtra("xul_behavior_params");
        assertEquals("m_open_template_data_page", params.getString("from"));
        assertEquals("page_user_center", params.getString("source_path"));
        runner.start(open);
        XulBaseActivity page = TemplatePages.templatePage(runner, "开通会员");
        assertTrue(page instanceof CommonActivity);

        // findFirst().get() throws when no n36_a_1 request carried nns_template_id vip_zone, and
        // that fails the test.
        OttBackend.Request asked = backend.requests("n36_a_1").stream().filter(r -> "vip_zone".equals(r.get("nns_template_id"))).findFirst().get();
        assertEquals("vip_zone_home", asked.get("nns_instance_id"));
        assertEquals("http://127.0.0.1:18090/img/vip_zone_bg.png", page.xulGetRenderContext().findItemById("background_img").getStyleString("background-image"));

        // the list component shows the items of the instance its action names
        XulView massive = page.xulGetRenderContext().findItemById("massive");
        assertNotNull(massive);
        String[] items = {"我的观影券", "影视应用", "敬请期待", "会员帮助", "应用商店", "返回个人中心", "清除缓存", "会员插件"};
        // The child count must equal the eight titles, so an extra or missing item fails before
        // the loop compares them in order.
        assertEquals(items.length, ((com.dalnorix.xul.XulArea) massive).getChildNum());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], ((com.dalnorix.xul.XulArea) massive).getChild(i).getAttrString("text"));
        }
        assertEquals("http://127.0.0.1:18090/img/vz_cards_n.png", TemplatePages.entry(page, "我的观影券").getAttrString("img.0"));

        // the asset list shows the videos of the category its action names, from the catalogue
        assertTrue(runner.runUntil(() -> TemplatePages.entry(page, "夏日跑道") != null, 5_000));
        assertTrue(TemplatePages.entry(page, "星河远航") != null);
        assertTrue(backend.requests("n39_a_15").stream().anyMatch(r -> "movie".equals(r.get("nns_media_asset_id")) && "2002".equals(r.get("nns_category_id"))));

        // a list item does its own action
        Intent cards = TemplatePages.click(TemplatePages.entry(page, "我的观影券"));
        assertEquals("page_my_cards", cards.getStringExtra("xul_page_id"));
        assertEquals("vip_zone", cards.getBundleExtra("xul_behavior_params").getString("from"));
        assertEquals("page_template", cards.getBundleExtra("xul_behavior_params").getString("source_path"));
    }
}
