/*
 * Drives the VIP zone's plugin entry against a local OttBackend on port 18090 and checks the whole
 * download, load and open path. A fresh backend is started before each test and stopped after it.
 * The test clicks the entry three times. The first click has nothing published, so no page opens
 * and the plugin directory stays empty. The second click comes after a zip built in memory is
 * published: the page from the zip's layout opens and the download is saved. The third click opens
 * the page from the saved file, and the backend's request count shows no new download.
 */
package com.dalnorix.aaa.app;

import android.content.Context;
import android.os.Bundle;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xulapp.XulBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The vip zone's plugin entry (act m_open_plugin_page): the plugin package is downloaded, loaded and opens its page. */
@RunWith(RobolectricTestRunner.class)
public class PluginPageTest {
    private static final String PACKAGE_URL = "http://127.0.0.1:18090/plugin/vip_v1.zip";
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
    public void pluginEntryDownloadsThePackageAndOpensThePluginPage() throws Exception {
        AppRunner runner = new AppRunner(false);
        XulBaseActivity vipZone = TemplatePages.vipZone(runner, TemplatePages.userCenter(runner));
        File pluginDir = AppRunner.app().getDir("plugin", Context.MODE_PRIVATE);

        // while the server has no such package, the download fails: no page, no file left
        assertNull(openPlugin(runner, vipZone));
        assertEquals(1, backend.requests("plugin").size());
        assertEquals(0, pluginDir.listFiles().length);

        byte[] zip = pluginPackage();
        backend.publishPackage("/plugin/vip_v1.zip", zip);
        XulBaseActivity page = openPlugin(runner, vipZone);
        // The message argument is whatever TemplatePages.shown reports, so a failure shows which
        // page was on screen instead.
        assertNotNull(TemplatePages.shown(runner), page);
        assertEquals("会员片库", TemplatePages.text(page, "plugin_title"));
        Bundle params = page.xulGetBehaviorParams();
        assertEquals("vip_v1", params.getString("ui_plugin_id"));
        assertEquals("page_template", params.getString("source_path"));
        // The count goes from 1 to 2, so this open made exactly one new download.
        assertEquals(2, backend.requests("plugin").size());
        // The package is stored under the MD5 of the full package URL plus ".zip" in the app's
        // private "plugin" directory.
        File saved = new File(pluginDir, XulUtils.calMD5(PACKAGE_URL) + ".zip");
        assertArrayEquals(zip, java.nio.file.Files.readAllBytes(saved.toPath()));

        // the package is kept: a second open loads it without downloading it again
        page.finish();
        assertNotNull(openPlugin(runner, vipZone));
        // Still 2 requests after the third open, so the package came from the file saved earlier.
        assertEquals(2, backend.requests("plugin").size());
    }

    /** Clicks the plugin entry; the plugin page it opens, or null when none opens. */
    private static XulBaseActivity openPlugin(AppRunner runner, XulBaseActivity vipZone) {
        com.dalnorix.xul.XulPage.invokeAction(TemplatePages.entry(vipZone, "会员插件"), "click");
        // The result of runUntil is ignored: on a 10 s timeout the lookup below returns null,
        // which is what the first assertNull in the test relies on.
        runner.runUntil(() -> runner.page("plugin.v1_video_list") != null, 10_000);
        return runner.page("plugin.v1_video_list");
    }

    /** A plugin package: the plugin class it names and its page layout. */
    private static byte[] pluginPackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive, so toByteArray is called only after
        // the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("plugin.properties"));
            // The properties entry names the class to load from the package.
            zip.write("class=com.dalnorix.aaa.plugin.v1.Plugin\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("xul_layouts/xul_video_list_page.xml"));
            // The page id must equal the one openPlugin waits for, and plugin_title's text is the
            // one the test asserts.
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xul>\n    <page id=\"plugin.v1_video_list\">\n"
                    + "        <layout>\n            <item id=\"plugin_title\" type=\"label\"><attr name=\"text\">会员片库</attr></item>\n"
                    + "        </layout>\n    </page>\n</xul>\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
