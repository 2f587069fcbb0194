/*
 * Checks that the user centre's web-page actions open page_ext_web and load the address from the
 * action's ext_info into the WebView inside its web_root frame. The address comes from the
 * backend's own /web path.
 */
package com.dalnorix.aaa.app;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web-page acts of a page's data (m_open_web, m_open_app_store) open page_ext_web. */
@RunWith(RobolectricTestRunner.class)
public class ExtWebTest {
    private final AppRunner runner = new AppRunner(false);

    /** What a click on an item bound to this action does on the user centre (UiActionHandler). */
    private XulBaseActivity invoke(String act, String url) throws Exception {
        // _xulBehavior is private, so reflection is the only way to reach the behaviour that
        // UiActionHandler takes. page_user_center must already be open: f.get on a null page
        // throws.
        Field f = XulBaseActivity.class.getDeclaredField("_xulBehavior");
        f.setAccessible(true);
        XulDataNode action = XulDataNode.obtainDataNode("action");
        action.appendChild("act", act);
        // Both acts carry their address under ext_info/ex_url, and this is the only place the test
        // gives it.
        action.appendChild("ext_info").appendChild("ex_url", url);
        UiActionHandler.invokeUiAction((XulUiBehavior) f.get(runner.page("page_user_center")), action);
        assertTrue(runner.runUntil(() -> runner.page("page_ext_web") != null, 10_000));
        // The condition never holds, so this just lets the new page run 300 ms more before it is
        // inspected.
        runner.runUntil(() -> false, 300);
        XulBaseActivity page = runner.page("page_ext_web");
        assertTrue(page instanceof ExtWebActivity);
        return page;
    }

    private static WebView webView(XulBaseActivity page) {
        View root = page.xulGetRenderContextView().findViewById(R.id.web_root);
        // Null when web_root is absent, or when the frame has no child, since getChildAt then
        // returns null. Otherwise the frame's first child is taken as the WebView.
        return root == null ? null : (WebView) ((FrameLayout) root).getChildAt(0);
    }

    @Test
    public void webActsLoadTheUrlOfTheirExtInfoIntoTheWebRoot() throws Exception {
        OttBackend backend = new OttBackend(18090);
        backend.start();
        try {
            runner.launch();
            assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 30_000));
            String url = backend.baseUrl() + "/web/activity.html";
            XulBaseActivity web = invoke("m_open_web", url);
            assertEquals(url, shadowOf(webView(web)).getLastLoadedUrl());
            web.finish();

            // an app-store act without an address opens the page with nothing to load
            assertNull(webView(invoke("m_open_app_store", "")));
        } finally {
            backend.stop();
        }
    }
}
