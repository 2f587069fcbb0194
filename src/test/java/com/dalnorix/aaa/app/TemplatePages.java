/*
 * Helpers shared by the tests of the template-built pages: they launch a page or wait for it, find
 * an entry by its shown text, and click it. Lookup walks each view of the two component classes
 * depth-first, looking for a matching text attribute. Clicking fires the XUL click action and then
 * pulls the next started-activity intent from the Robolectric application shadow, so the caller
 * decides whether to start it with AppRunner.start. The waiting helpers poll AppRunner.runUntil
 * and, on timeout, fail with a list of the runner's activities.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the template-built pages (user centre, template page) tests share: finding and clicking their entries. */
class TemplatePages {

    /** Launches the app and waits until the user centre shows its components filled. */
    static XulBaseActivity userCenter(AppRunner runner) {
        runner.launch();
        // All three must hold together: the page exists, its 开通会员 entry is built, and user_name
        // has non-empty text. They are polled for up to 60 s.
        boolean shown = runner.runUntil(() -> runner.page("page_user_center") != null
                && entry(runner.page("page_user_center"), "开通会员") != null
                && !android.text.TextUtils.isEmpty(text(runner.page("page_user_center"), "user_name")), 60_000);
        // On timeout the failure message lists every activity the runner holds, as shown builds
        // it.
        assertTrue(shown(runner), shown);
        return runner.page("page_user_center");
    }

    /** The template page the runner shows once its entries are built. */
    static XulBaseActivity templatePage(AppRunner runner, String title) {
        boolean shown = runner.runUntil(() -> runner.page("page_template") != null && entry(runner.page("page_template"), title) != null, 20_000);
        assertTrue(shown(runner), shown);
        return runner.page("page_template");
    }

    /** From the user centre, the template page its "会员专区" entry opens. */
    static XulBaseActivity vipZone(AppRunner runner, XulBaseActivity userCenter) {
        runner.start(click(entry(userCenter, "会员专区")));
        return templatePage(runner, "我的观影券");
    }

    /** What the runner's activities show, for a failure message. */
    static String shown(AppRunner runner) {
        StringBuilder sb = new StringBuilder();
        for (android.app.Activity a : runner.activities) {
            sb.append(AppRunner.describe(a)).append(a.isFinishing() ? " (finished)" : "").append('\n');
        }
        return sb.toString();
    }

    static String text(XulBaseActivity page, String id) {
        XulView v = page.xulGetRenderContext().findItemById(id);
        return v == null ? null : v.getAttrString("text");
    }

    /** The entry (a template component or a list item) showing that title. */
    static XulView entry(XulBaseActivity page, String title) {
        // custom_component is searched before custom_component_class and the first match wins, so
        // a title shown twice returns the first one found in that order.
        for (String cls : new String[]{"custom_component", "custom_component_class"}) {
            for (XulView v : page.xulGetRenderContext().findItemsByClass(cls)) {
                XulView found = withText(v, title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static XulView withText(XulView v, String title) {
        // Depth-first: the view itself is checked, then each child in index order; a view with no
        // text attribute never matches.
        if (title.equals(v.getAttrString("text"))) {
            return v;
        }
        if (v instanceof com.dalnorix.xul.XulArea) {
            com.dalnorix.xul.XulArea a = (com.dalnorix.xul.XulArea) v;
            for (int i = 0; i < a.getChildNum(); i++) {
                XulView found = withText(a.getChild(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view as the remote's OK key does; returns the activity intent the app then asked for (taken, so not started), or null. */
    static Intent click(XulView view) {
        assertNotNull(view);
        XulPage.invokeAction(view, "click");
        // getNextStartedActivity removes the intent it returns, so a click that started no
        // activity yields null and each intent is seen only once.
        return shadowOf(AppRunner.app()).getNextStartedActivity();
    }
}
