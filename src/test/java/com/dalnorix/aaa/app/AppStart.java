/*
 * Starts the app for manual exploration, driven by system properties. It starts the local backend
 * unless start.backend is "false", launches the app or starts start.action, and runs 15 s of app
 * time while printing each page. It then opens start.page and sends start.broadcast, runs 15 s
 * more, and prints every activity still alive. The backend is stopped even when a step fails.
 */
package com.dalnorix.aaa.app;

import android.app.Activity;
import android.content.Intent;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn test -Dtest=AppStart): the backend stand-in, the launcher
 * intent (or -Dstart.action), then each page the app shows, printed; -Dstart.page opens a page
 * through UiManager.openUiPage and -Dstart.broadcast sends a broadcast, with -Dstart.extras.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        OttBackend backend = null;
        // Only the exact string "false" disables the backend; any other value, or no value, starts
        // it.
        if (!"false".equals(System.getProperty("start.backend"))) {
            backend = new OttBackend(18090);
            backend.start();
        }
        try {
            AppRunner runner = new AppRunner(true);
            // With no start.extras the split gives [""], which has no "=" and is ignored; commas
            // separate the pairs, so a value cannot contain a comma.
            String[] extras = System.getProperty("start.extras", "").split(",");
            // Without start.action the launcher intent is used.
            String action = System.getProperty("start.action");
            Activity first;
            if (action == null) {
                first = runner.launch();
            } else {
                first = runner.start(withExtras(new Intent(action), extras));
            }
            if (first != null) {
                System.out.println(AppRunner.describe(first));
            }
            // done is always false, so the full 15 s of app time is run; with the real time limit,
            // that is about 8 s of wall time at most.
            runner.runUntil(() -> false, 15_000);
            String page = System.getProperty("start.page");
            if (page != null) {
                // The same extras are given to the page as children of an ext_info node.
                XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
                for (String kv : extras) {
                    // Each pair is split at its first "=", so "b=x=y" gives key "b" and value
                    // "x=y".
                    if (kv.contains("=")) {
                        extInfo.appendChild(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
                    }
                }
                // Opened after the first run, so the app has finished starting before the page is
                // requested.
                UiManager.openUiPage(page, extInfo);
            }
            String broadcast = System.getProperty("start.broadcast");
            if (broadcast != null) {
                // The broadcast carries the extras as string extras.
                AppRunner.app().sendBroadcast(withExtras(new Intent(broadcast), extras));
            }
            // A second full 15 s lets the page or broadcast take effect before the final dump.
            runner.runUntil(() -> false, 15_000);
            System.out.println("== at the end, with the data the pages got:");
            // Activities that are finishing are left out of the final dump.
            for (Activity a : runner.activities) {
                if (!a.isFinishing()) {
                    System.out.println(AppRunner.describe(a));
                }
            }
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }

    /**
     * Adds each "key=value" pair as a string extra, split at the first "=", and skips entries
     * without "=".
     */
    private static Intent withExtras(Intent intent, String[] extras) {
        for (String kv : extras) {
            if (kv.contains("=")) {
                intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
            }
        }
        return intent;
    }
}
