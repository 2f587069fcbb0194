/*
 * Checks the new-version flow. The backend publishes 1.0.1 and the app is launched; once the user
 * centre page is up, an UpgradeDialog must appear showing the release notes. Pressing centre
 * downloads the package from the backend into the app's upgrade directory as aaa_tmp.apk. Within
 * five seconds of the download completing, the dialog closes, and the test then checks the file's
 * permissions and the saved upgrade URL.
 */
package com.dalnorix.aaa.app;

import android.app.Dialog;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.widget.UpgradeDialog;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulRenderContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The check for a new version that the first page after the splash starts once. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private OttBackend backend;

    @Before
    public void setUp() {
        backend = new OttBackend(18090);
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void newerVersionOpensDialogThatDownloadsAndInstallsThePackage() throws Exception {
        backend.publishVersion("1.0.1", "0", "${base}/web/aaa_1.0.1.apk");
        AppRunner runner = new AppRunner(false);
        runner.launch();
        // Up to 30 s are allowed, since the dialog only comes after the splash and the user centre
        // page.
        assertTrue(runner.runUntil(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog, 30_000));
        assertTrue(runner.page("page_user_center") != null);
        // Only the first five characters are compared, so whatever follows "1.0.0" in the reported
        // version is ignored.
        assertEquals("1.0.0", backend.requests("n22_a_1").get(0).get("nns_version").substring(0, 5));
        Dialog dialog = ShadowDialog.getLatestDialog();
        XulRenderContext page = AppRunner.dialogPage(dialog);
        String texts = AppRunner.texts(page);
        assertTrue(texts, texts.contains("1.0.1版本更新亮点") && texts.contains("\"修复已知问题\"") && texts.contains("\"提升播放流畅度\""));

        // the focus starts on 立即升级
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The download is done when percent_item shows its completion text. The loading area is
        // visible at that point, and the one web request is for the published path.
        assertTrue(runner.runUntil(() -> "下载完成".equals(page.findItemById("percent_item").getAttrString("text")), 10_000));
        assertFalse(page.findItemById("area_loading").hasClass("hide"));
        assertEquals("/web/aaa_1.0.1.apk", backend.requests("web").get(0).path);
        File apk = new File(AppRunner.app().getDir("upgrade", 0), "aaa_tmp.apk");
        // The backend serves the text "ok", and the saved file must hold exactly those bytes.
        assertEquals("ok", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

        // a second later the dialog closes and the package goes to the shell's pm, which this host lacks
        assertTrue(runner.runUntil(() -> !dialog.isShowing(), 5_000));
        runner.runUntil(() -> false, 1_000);
        // After the handoff the file is not writable by others, and no upgrade_url is left stored.
        assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals(null, com.dalnorix.aaa.app.provider.ProviderCacheManager.loadPersistentString("upgrade_url"));
    }
}
