/*
 * Runs the whole start-up against the backend on port 18090 until the user centre is open and the
 * three n40 requests have arrived, then reads the backend's request log. It checks the order of
 * the OTT calls, that the boss login uses the smart card id, that the token from that login's
 * reply goes on the n40 calls, and that the user info the app serves matches the login reply. find
 * and userInfo are static helpers that the other start-up tests reuse.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.utils.DeviceInfo;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start job against the backend stand-in: splash, the start-up calls, the device login, the user centre. */
@RunWith(RobolectricTestRunner.class)
public class StartUpLoginTest {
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
    public void startLogsTheDeviceInAndOpensTheUserCentre() {
        AppRunner runner = new AppRunner(false);
        runner.launch();
        // The page alone is not enough: the checks below read the first n40 requests, so the wait
        // includes them.
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null && !backend.requests("n40_a_1").isEmpty()
                && !backend.requests("n40_a_4").isEmpty() && !backend.requests("n40_a_7").isEmpty(), 60_000));

        // The OTT calls in the code's order: n41_a_4, n1_a_1 twice, then the rest in parallel; the
        // boss login of the smart card follows the device login; the collect lists come last.
        List<String> apis = new ArrayList<>();
        for (OttBackend.Request r : backend.requests()) {
            // Only api names of the form n<digits>_a_<rest> are kept, which drops any other
            // request in the log.
            if (r.api.matches("n\\d+_a_.+")) {
                apis.add(r.api);
            }
        }
        assertEquals(Arrays.asList("n41_a_4", "n1_a_1", "n1_a_1"), apis.subList(0, 3));
        // the boss login (n215_a_2) may come back among them, as it only waits for n215_a_1
        List<String> parallel = new ArrayList<>(apis.subList(3, 9));
        parallel.remove("n215_a_2");
        assertTrue(apis.toString(), parallel.containsAll(Arrays.asList("n215_a_1", "n36_a_1", "n36_a_3", "n82_a_1", "n2_a_3")));
        assertTrue(apis.toString(), apis.indexOf("n215_a_2") > apis.indexOf("n215_a_1"));
        // indexOf gives the first occurrence, so the first n40_a_4 must follow the first n215_a_2.
        assertTrue(apis.toString(), apis.indexOf("n40_a_4") > apis.indexOf("n215_a_2"));

        OttBackend.Request login = backend.requests("n215_a_2").get(0);
        String card = DeviceInfo.getSmartCardId();
        assertEquals("boss", login.get("nns_login_type"));
        assertEquals(card, login.get("nns_user_id"));
        // The token is the web_token value of the boss login's reply.
        String token = find("<web_token>(\\w+)</web_token>", login.reply);

        // The user the backend logged in is the app's user, online, and its token goes on later calls.
        XulDataNode info = userInfo(runner);
        assertEquals("online", info.getChildNodeValue("state"));
        assertEquals(card, info.getChildNode("userinfo").getChildNodeValue("id"));
        assertEquals(find("<name>([^<]*)</name>", login.reply), info.getChildNode("userinfo").getChildNodeValue("name"));
        for (String api : new String[]{"n40_a_1", "n40_a_4", "n40_a_7"}) {
            OttBackend.Request r = backend.requests(api).get(0);
            assertEquals(api, token, r.get("nns_webtoken"));
            assertEquals(api, card, r.get("nns_user_id"));
        }
        // n215_a_1 goes out before the login that yields the token, so it must carry none.
        assertFalse(backend.requests("n215_a_1").get(0).has("nns_webtoken"));

        // The page shows the name the n36_a_3 icons gave the user centre.
        XulBaseActivity page = runner.page("page_user_center");
        // The expected name is the extend_info that follows the user_center_bg name in the first
        // n36_a_3 reply.
        String name = find("<name>user_center_bg</name><extend_info>([^<]+)</extend_info>", backend.requests("n36_a_3").get(0).reply);
        assertEquals(name, page.xulGetRenderContext().findItemById("page_name").getAttrString("text"));
    }

    /**
     * Returns the first capture group of the first match, so the regex needs one group; when
     * nothing matches the test fails with the whole text as its message.
     */
    static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    /**
     * Queries DP_USERINFO through XulDataService and polls up to 5 s for the callback, which hands
     * its data over through the AtomicReference. The result code is ignored, and a callback with
     * null data is treated like no callback until the wait runs out.
     */
    static XulDataNode userInfo(AppRunner runner) {
        AtomicReference<XulDataNode> result = new AtomicReference<>();
        XulDataService.obtainDataService().query(TestProvider.DP_USERINFO).exec(new XulDataCallback() {
            @Override
            public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
                result.set(data);
            }
        });
        assertTrue(runner.runUntil(() -> result.get() != null, 5_000));
        return result.get();
    }
}
