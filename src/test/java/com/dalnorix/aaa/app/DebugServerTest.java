/*
 * Exercises the app's debug HTTP server: get sends a request on another thread while the runner
 * keeps the app going, returning status and body as strings, and read and option parse the
 * external config file the server writes. The steps run in order because each config command
 * changes the file the next step reads: set-n1 creates it, set-option adds options while keeping
 * N1AUrl, and reset-version-config deletes it.
 */
package com.dalnorix.aaa.app;

import android.os.Environment;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The debug server App starts on 127.0.0.1:55553: OTT API calls through the app, and the external config. */
@RunWith(RobolectricTestRunner.class)
public class DebugServerTest {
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
    public void debugServerRunsOttApisAndRewritesTheExternalConfig() throws Exception {
        AppRunner runner = new AppRunner(false);
        TemplatePages.userCenter(runner);

        // an OTT API run through the app's HTTP stack, its body answered as is
        String[] answer = get(runner, "/api/exec-ottapi/n39_a_24?nns_video_id=v1001");
        assertEquals("200", answer[0]);
        OttBackend.Request asked = backend.requests("n39_a_24").get(0);
        assertEquals("v1001", asked.get("nns_video_id"));
        // The body must equal the backend's reply unchanged, so the server adds no wrapping of its
        // own.
        assertEquals(asked.reply, answer[1]);
        assertTrue(answer[1].contains("山间来信"));

        // the external config the next start reads instead of the asset
        File ext = new File(Environment.getExternalStorageDirectory(), "dalnorix/version_info_target.xml");
        assertFalse(ext.exists());
        // The URL is encoded into one path segment, so its slashes and colon do not split the
        // command path.
        String[] set = get(runner, "/api/set-n1/" + java.net.URLEncoder.encode("http://127.0.0.1:18091/nn_cms/STBindex", "utf-8"));
        assertEquals("200", set[0]);
        assertEquals("<result status=\"OK\"/>", set[1]);
        assertEquals("http://127.0.0.1:18091/nn_cms/STBindex", read(ext).getChildNode("factory").getChildNodeValue("N1AUrl"));

        // Options are given as name/value pairs in the path: FUNCTION_ENABLE_DRM=true, then
        // FUNCTION_ENABLE_BIGDATA_REPORT=false.
        assertEquals("200", get(runner, "/api/set-option/FUNCTION_ENABLE_DRM/true/FUNCTION_ENABLE_BIGDATA_REPORT/false")[0]);
        XulDataNode factory = read(ext).getChildNode("factory");
        assertEquals("http://127.0.0.1:18091/nn_cms/STBindex", factory.getChildNodeValue("N1AUrl"));
        assertEquals("true", option(factory, "FUNCTION_ENABLE_DRM"));
        assertEquals("false", option(factory, "FUNCTION_ENABLE_BIGDATA_REPORT"));

        assertEquals("200", get(runner, "/api/reset-version-config")[0]);
        assertFalse(ext.exists());

        // an unknown command, and a reset with nothing to reset
        assertEquals("404", get(runner, "/api/no-such-command")[0]);
        // The second reset finds no file left, so it answers 404 just like the unknown command.
        assertEquals("404", get(runner, "/api/reset-version-config")[0]);
    }

    private static XulDataNode read(File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return XulDataNode.build(in);
        }
    }

    private static String option(XulDataNode factory, String name) {
        // Walks the factory node's direct children and returns the value of the first option
        // element whose name attribute matches, or null if none does.
        for (XulDataNode n = factory.getFirstChild(); n != null; n = n.getNext()) {
            if ("option".equals(n.getName()) && name.equals(n.getAttributeValue("name"))) {
                return n.getValue();
            }
        }
        return null;
    }

    /** GETs the debug server path from another thread while the app's main looper runs; {status, body}. */
    private static String[] get(AppRunner runner, String path) {
        // The request runs on a pool thread so the test thread stays free to run the app's looper
        // through runUntil below while it waits for the answer.
        CompletableFuture<String[]> answer = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:55553" + path).openConnection();
                int code = conn.getResponseCode();
                // Statuses of 400 and up are read from the error stream, which can be null and
                // then gives an empty body.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new String[]{String.valueOf(code), body};
            } catch (Exception e) {
                // A connection failure becomes {"failed", exception text}, so an assertion on the
                // status shows the cause instead of throwing here.
                return new String[]{"failed", String.valueOf(e)};
            }
        });
        runner.runUntil(answer::isDone, 10_000);
        // runUntil's result is ignored; a request still running after 10 seconds yields the status
        // "no answer".
        return answer.getNow(new String[]{"no answer", ""});
    }
}
