/*
 * Copies the backend's default data folder into a temporary folder, appends settings for another
 * area code, an nns_buss_id query param and a CDN entry for n36_a_3, and starts the backend from
 * that copy. Once the app reaches the user centre, the test parses the n1_a_1 reply and, for every
 * recorded request whose api starts with an element name of that reply, checks that it went to the
 * path of that element's url and carried the nns_buss_id and area code. n36_a_3 is checked against
 * the CDN path form instead. At least 8 requests must be checked, so a table that matched almost
 * nothing fails.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The API table: n41_a_4 and n1_a_1 go to the configured host; every later call goes where the
 * n1_a_1 reply names it, with its parameter_list settings and the n41_a_4 area and query params.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpApiTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OttBackend backend;

    @Before
    public void setUp() throws Exception {
        File data = tmp.newFolder("data");
        // Every default file is copied so the append below changes only this test's copy.
        for (File f : new File(OttBackend.DEFAULT_DATA).listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        // An operator in another area, with its own query param and n36_a_3 behind a CDN.
        Files.write(new File(data, "server.properties").toPath(),
                "\narea_code=156110000\npub.nns_buss_id=7\nparam.CDN.N36_A_3=${base}\n".getBytes(StandardCharsets.ISO_8859_1),
                StandardOpenOption.APPEND);
        backend = new OttBackend(18090, data.getPath());
        backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void laterCallsGoWhereTheN1ReplyNamesThem() throws Exception {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));

        OttBackend.Request n41 = backend.requests("n41_a_4").get(0);
        assertEquals("/nn_cms/n41_a", n41.path);
        // The first n41_a_4 must not carry nns_buss_id, which only the calls routed by the table
        // get.
        assertFalse(n41.has("nns_buss_id"));
        // Picks the first n1_a_1 call without nns_output_type; its reply is parsed below as the
        // table.
        OttBackend.Request n1 = backend.requests("n1_a_1").stream().filter(r -> !r.has("nns_output_type")).findFirst().get();
        assertEquals("/nn_cms/STBindex", n1.path);

        Element entry = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(n1.reply.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        int checked = 0;
        for (OttBackend.Request r : backend.requests()) {
            String url = null;
            // Scans the reply root's child elements; the last one whose name is a prefix of the
            // api wins, so an element named n40_a would cover both n40_a_1 and n40_a_4. n41_a_4
            // and n1_a_1 are skipped because they go to the configured host.
            for (Node c = entry.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && r.api.startsWith(c.getNodeName()) && !r.api.matches("n41_a_4|n1_a_1")) {
                    url = ((Element) c).getAttribute("url");
                }
            }
            if (url == null) {
                continue;
            }
            checked++;
            // Only the URL path is compared with the request path.
            String path = new URI(url).getPath();
            if (r.api.equals("n36_a_3")) {
                // CDN: the same host, the query folded into a .shtml path.
                assertTrue(r.path, r.path.startsWith(path + "/N36A3--") && r.path.endsWith(".shtml"));
                assertEquals("public_terminal_icon", r.get("nns_type"));
            } else {
                assertEquals(r.api, path, r.path);
            }
            assertEquals(r.api, "7", r.get("nns_buss_id"));
            assertEquals(r.api, "156110000", r.get("nns_area_code"));
        }
        // The count is the assertion message, so a failure shows how many requests matched.
        assertTrue(String.valueOf(checked), checked >= 8);
    }
}
