/*
 * Checks three broadcast paths: boot, connectivity change and the Home key. All are gated by the
 * static AppFunction switches. Boot and network change must log in and sync user info without
 * opening any page, and only when boot init is on. The Home key must finish open pages only when
 * its own switch is on. tearDown turns every switch off again, and a fresh backend is started for
 * each test.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;

import com.dalnorix.aaa.app.config.AppFunction;
import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * BOOT_COMPLETED (manifest receiver), the connectivity change (receiver App registers) and the Home
 * key (the receiver every page registers). The switches are the config's FUNCTION_ options, which
 * AppConfigManager copies into AppFunction.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private OttBackend backend;
    private final AppRunner runner = new AppRunner(false);

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void tearDown() {
        // The switches are static fields, so they are reset here rather than left on for the next
        // test.
        AppFunction.FUNCTION_ENABLE_BOOT_INIT = false;
        AppFunction.FUNCTION_ENABLE_BOOT_INIT_USER_INFO = false;
        AppFunction.FUNCTION_FINISH_ALL_ACTIVITY_ON_HOME_KEY_PRESSED = false;
        backend.stop();
    }

    @Test
    public void bootAndNetworkChangeStartUpAndSyncUserInfoWhenBootInitIsOn() {
        AppFunction.FUNCTION_ENABLE_BOOT_INIT = true;
        AppFunction.FUNCTION_ENABLE_BOOT_INIT_USER_INFO = true;
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // n215_a_1 and n217_a_1 must both be called; the second is the user-info sync counted
        // below.
        assertTrue(runner.runUntil(() -> !backend.requests("n215_a_1").isEmpty() && !backend.requests("n217_a_1").isEmpty(), 30_000));
        assertTrue(runner.activities.isEmpty());

        // Idles 1 s so requests still in flight from boot land before the baseline count is taken.
        runner.runUntil(() -> false, 1_000);
        int synced = backend.requests("n217_a_1").size();
        AppRunner.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The connectivity change must add at least one more sync beyond that baseline.
        assertTrue(runner.runUntil(() -> backend.requests("n217_a_1").size() > synced, 30_000));
    }

    @Test
    public void bootAndNetworkChangeDoNothingWhenBootInitIsOff() {
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRunner.app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        runner.runUntil(() -> false, 3_000);
        // With the switches off, neither broadcast may reach the backend at all. The message lists
        // any requests that did.
        assertTrue(backend.requests().toString(), backend.requests().isEmpty());
    }

    private CommonActivity openBossErrorPage() {
        UiManager.openUiPage("page_boss_error");
        assertTrue(runner.runUntil(() -> runner.page("page_boss_error") != null, 10_000));
        return (CommonActivity) runner.page("page_boss_error");
    }

    private void pressHome() {
        // The "homekey" reason extra is what marks this close-dialogs broadcast as a Home key
        // press.
        AppRunner.app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // Idles 300 ms so every registered receiver gets the broadcast before the page is checked.
        runner.runUntil(() -> false, 300);
    }

    @Test
    public void homeKeyFinishesEveryPageWhenItsSwitchIsOn() {
        CommonActivity page = openBossErrorPage();
        pressHome();
        // With the switch off the same page stays open; turning the switch on and pressing Home
        // again finishes it.
        assertFalse(page.isFinishing());

        AppFunction.FUNCTION_FINISH_ALL_ACTIVITY_ON_HOME_KEY_PRESSED = true;
        pressHome();
        assertTrue(page.isFinishing());
    }
}
