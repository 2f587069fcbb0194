/*
 * Sends the general broadcast with JSON commands and checks which intents the app starts in
 * answer. Each test gets a fresh backend and an app that has reached the user centre. installCpApp
 * registers the CP package with Robolectric's package manager so the app finds it installed. send
 * broadcasts the request and then lets the app run for a second. detail scans the runner's started
 * intents for the detail action.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other apps send the general broadcast; showDetail opens the detail page in the CP's own app. */
@RunWith(RobolectricTestRunner.class)
public class GeneralBroadcastTest {
    /**
     * The action of the intent started in the CP app; detail() matches on it alone.
     */
    private static final String DETAILS = "com.example.cpvideo.show.details";
    private OttBackend backend;
    private AppRunner runner;

    @Before
    public void startApp() {
        backend = new OttBackend(18090);
        backend.start();
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void installCpApp() {
        PackageInfo cp = new PackageInfo();
        cp.packageName = "com.example.cpvideo";
        cp.applicationInfo = new ApplicationInfo();
        cp.applicationInfo.packageName = cp.packageName;
        shadowOf(AppRunner.app().getPackageManager()).installPackage(cp);
    }

    private void send(String action, String data, String source) {
        AppRunner.app().sendBroadcast(new Intent(action).putExtra("data", data).putExtra("source", source));
        // The condition is never true, so the app always runs the full second; the tests check
        // right after, without waiting again.
        runner.runUntil(() -> false, 1_000);
    }

    private Intent detail() {
        for (Intent i : runner.started) {
            if (DETAILS.equals(i.getAction())) {
                return i;
            }
        }
        // Null means no detail intent was started, which the refused and not-installed cases
        // assert.
        return null;
    }

    @Test
    public void showDetailOpensTheCpAppsDetailPage() {
        installCpApp();
        send("com.dalnorix.aaa.app.general.action",
                "{\"cmd\":\"showDetail\",\"cp_id\":\"cp_app\",\"cp_video_id\":\"cpv9\",\"cp_asset_id\":\"a1\"}", "cp_app");
        Intent detail = detail();
        assertEquals("cpv9", detail.getStringExtra("cp_video_id"));
        assertTrue((detail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showDetailForACpAppNotInstalledDownloadsIt() {
        send("com.dalnorix.aaa.app.general.action", "{\"cmd\":\"showDetail\",\"cp_id\":\"cp_app\",\"cp_video_id\":\"cpv9\"}", "cp_app");
        // With no CP package installed, the app requests the apk from the backend's web path
        // instead of starting anything. The test waits for that request rather than for a fixed
        // time.
        assertTrue(runner.runUntil(() -> !backend.requests("web").isEmpty(), 10_000));
        assertEquals("/web/cpvideo.apk", backend.requests("web").get(0).path);
        assertNull(detail());
    }

    @Test
    public void refusedRequestsOpenNothing() {
        installCpApp();
        String good = "{\"cmd\":\"showDetail\",\"cp_id\":\"cp_app\",\"cp_video_id\":\"cpv9\"}";
        // Each request breaks one rule in turn: an empty source, a body that is not JSON, a
        // missing cp_video_id, and an unknown cmd. None of them may start the detail page.
        send("com.dalnorix.aaa.app.general.action", good, "");
        send("com.dalnorix.aaa.app.general.action", "cmd=showDetail", "cp_app");
        send("com.dalnorix.aaa.app.general.action", "{\"cmd\":\"showDetail\",\"cp_id\":\"cp_app\"}", "cp_app");
        send("com.dalnorix.aaa.app.general.action", "{\"cmd\":\"showVideo\",\"cp_id\":\"cp_app\",\"cp_video_id\":\"cpv9\"}", "cp_app");
        assertNull(detail());
        // the older action name is still served
        send("com.dalnorix.general.action", good, "cp_app");
        assertEquals("cpv9", detail().getStringExtra("cp_video_id"));
    }
}
