/*
 * Checks what the vip zone's third-app entries do on click. An act with no target does nothing. An
 * app that is not installed shows a network error dialog when offline, and a toast and a download
 * when online. An installed app gets its detail intent. The four cases run in order within one
 * test, and the network state and the shadow package manager change between clicks, so each case
 * depends on the state the previous one left.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalnorix.aaa.app.widget.XulTipsDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdAppActionTest {
    private static final String CP = "com.dalnorix.cp.video";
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
    public void otherActsStartTheThirdAppDownloadItOrDoNothing() {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity zone = TemplatePages.vipZone(runner, TemplatePages.userCenter(runner));

        // an act no page or app answers to, with no package: nothing happens
        Dialog before = ShadowDialog.getLatestDialog();
        assertNull(TemplatePages.click(TemplatePages.entry(zone, "敬请期待")));
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        // absent and offline: the network error, no download
        ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored later; setting it to null makes the app
        // see no network.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(TemplatePages.click(TemplatePages.entry(zone, "影视应用")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof XulTipsDialog);
        assertTrue(runner.runUntil(() -> AppRunner.texts(AppRunner.dialogPage(dialog)).contains("错误码：101200404"), 1_000));
        dialog.dismiss();

        // absent and online: a toast, then the download from its address
        shadowOf(cm).setActiveNetworkInfo(online);
        assertNull(TemplatePages.click(TemplatePages.entry(zone, "影视应用")));
        assertEquals("应用正在安装！", toastText());
        // The download shows up only as a request for the apk path on the local backend, and it
        // may come later, hence the poll.
        assertTrue(runner.runUntil(() -> backend.requests().stream().anyMatch(r -> r.path.equals("/apk/cp_video.apk")), 5_000));

        // installed: its detail page, with the ids and data the entry carries
        PackageInfo cp = new PackageInfo();
        cp.packageName = CP;
        cp.applicationInfo = new ApplicationInfo();
        cp.applicationInfo.packageName = CP;
        // Installing the package in the shadow package manager makes the next click take the
        // installed branch.
        shadowOf(AppRunner.app().getPackageManager()).installPackage(cp);
        Intent detail = TemplatePages.click(TemplatePages.entry(zone, "影视应用"));
        assertEquals(CP + ".show.details", detail.getAction());
        assertEquals("v1001", detail.getStringExtra("cp_video_id"));
        assertEquals("o1001", detail.getStringExtra("cp_original_id"));
        assertEquals("from_vip_zone", detail.getStringExtra("cp_data"));
        // The intent must ask for a new task; the flag is tested as a single bit, so other flags
        // may also be set.
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** The message the app's custom toast was last given (its view binds it into the toast-page page). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        // Reads the private msg field of the toast view's first child by reflection; a missing
        // field fails the test with an AssertionError.
        Object view = ((ViewGroup) toast.getView()).getChildAt(0);
        try {
            java.lang.reflect.Field f = view.getClass().getDeclaredField("msg");
            f.setAccessible(true);
            return (String) f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
