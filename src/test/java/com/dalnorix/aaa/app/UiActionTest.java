/*
 * Clicks every entry of the user center and of the vip zone page and checks what each one does.
 * For page-opening entries, TemplatePages.click returns an Intent whose xul_page_id extra names
 * the target page and whose xul_behavior_params bundle carries its parameters. Entries that do
 * work instead of opening a page return null from click. For those the test checks the side
 * effect: the progress dialog and the plugin download request, or the cleared user info.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.aaa.app.provider.ProviderCacheManager;
import com.dalnorix.aaa.app.widget.MyProgressDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UiActionTest {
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
    public void eachActOpensItsPageOrDoesItsWork() {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity uc = TemplatePages.userCenter(runner);
        // Each pair is an entry title and the page id its click must open; the title is also the
        // assertion message, so a failure names the entry.
        String[][] pages = {
                {"开通会员", "page_usercenter_product_list"}, {"兑换卡", "page_exchange"}, {"我的观影券", "page_my_cards"},
                {"消费记录", "page_my_consumption"}, {"会员专区", "page_template"}};
        for (String[] p : pages) {
            Intent next = TemplatePages.click(TemplatePages.entry(uc, p[0]));
            assertEquals(p[0], p[1], next.getStringExtra("xul_page_id"));
            // Every entry opened from the user center carries page_user_center as its source_path.
            assertEquals("page_user_center", next.getBundleExtra("xul_behavior_params").getString("source_path"));
        }

        // The vip zone page is opened from the user center passed in, so the user center has to be
        // open first.
        XulBaseActivity zone = TemplatePages.vipZone(runner, uc);
        Intent web = TemplatePages.click(TemplatePages.entry(zone, "会员帮助"));
        assertEquals("page_ext_web", web.getStringExtra("xul_page_id"));
        assertEquals("http://127.0.0.1:18090/web/vip_help.html", web.getBundleExtra("xul_behavior_params").getString("ex_url"));
        assertEquals("page_ext_web", TemplatePages.click(TemplatePages.entry(zone, "应用商店")).getStringExtra("xul_page_id"));
        assertEquals("page_user_center", TemplatePages.click(TemplatePages.entry(zone, "返回个人中心")).getStringExtra("xul_page_id"));

        // the plugin is fetched from its package url with the loading dialog up
        assertNull(TemplatePages.click(TemplatePages.entry(zone, "会员插件")));
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The plugin counts as fetched once the backend has recorded a request for
        // /plugin/vip_v1.zip within runUntil's 5_000 limit.
        assertTrue(runner.runUntil(() -> backend.requests().stream().anyMatch(r -> r.path.equals("/plugin/vip_v1.zip")), 5_000));

        // clearing the cache drops what the app keeps, the signed-in user too
        assertNotNull(ProviderCacheManager.loadUserInfo());
        assertNull(TemplatePages.click(TemplatePages.entry(zone, "清除缓存")));
        assertNull(ProviderCacheManager.loadUserInfo());
    }
}
