/*
 * Drives AAAService the way another app would. Each test binds it through its service intent and
 * wraps the binder with the AIDL stub, and every call then runs on a separate thread while the
 * app's main looper is pumped until that call ends. Each string answer is parsed as JSON.
 * OttBackend is a local server on port 18090 that records each request under its name, so the
 * tests check both the JSON the service returns and the parameters it sent upstream. One test
 * walks auth, info, card redemption, card listing, exchange, play, preview and products in a
 * single sequence; the other feeds input that is not a JSON object.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dalnorix.aaa.app.provider.TestProvider;
import com.dalnorix.aaa.app.service.AAAService;
import com.dalnorix.aaa.app.service.IAAAService;
import com.dalnorix.backend.OttBackend;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Another app binds AAAService and calls it from its own thread while the app's main looper runs. */
@RunWith(RobolectricTestRunner.class)
public class AAAServiceTest {
    /**
     * The fake server is started in bind() and stopped in stopBackend(), so each test gets a fresh
     * one.
     */
    private OttBackend backend;
    private AppRunner runner;
    private IAAAService service;

    @Before
    public void bind() {
        backend = new OttBackend(18090);
        backend.start();
        runner = new AppRunner(false);
        Intent intent = new Intent("com.dalnorix.aaa.app.service.AAAService").setPackage("com.dalnorix.aaa.app");
        // Resolving through the package manager checks that the manifest declares the service for
        // this action and package, not merely that the class exists.
        ResolveInfo ri = AppRunner.app().getPackageManager().resolveService(intent, 0);
        assertEquals(AAAService.class.getName(), ri.serviceInfo.name);
        // The binder comes from onBind of a service that Robolectric builds and creates. Because
        // it lives in the same process, asInterface returns the stub itself and calls land on it
        // directly.
        service = IAAAService.Stub.asInterface(Robolectric.buildService(AAAService.class, intent).create().get().onBind(intent));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs c on its own thread named "caller", as a call from another app would arrive, while the
     * main looper keeps running; calling on the test thread could block the looper the service
     * answers through. The call must finish within 60 s. f.get() rethrows any failure wrapped in
     * an ExecutionException, and the answer must be a JSON object.
     */
    private JSONObject call(Callable<String> c) throws Exception {
        FutureTask<String> f = new FutureTask<>(c);
        new Thread(f, "caller").start();
        assertTrue(runner.runUntil(f::isDone, 60_000));
        return new JSONObject(f.get());
    }

    @Test
    public void eachCallAnswersWithTheJsonItBuilds() throws Exception {
        // Auth needs only cp_id. The user_id it answers must equal the nns_user_id the backend saw
        // in its n215_a_2 request.
        JSONObject auth = call(() -> service.auth("{\"cp_id\":\"cp_a\"}"));
        assertEquals(0, auth.getInt("state"));
        assertEquals("cp_a", auth.getString("cp_id"));
        assertEquals("26", auth.getString("tag"));
        String token = auth.getString("webtoken");
        assertTrue(token.startsWith("wt"));
        assertEquals(auth.getString("user_id"), backend.requests("n215_a_2").get(0).get("nns_user_id"));

        JSONObject info = call(() -> service.getInfo(""));
        assertEquals(0, info.getInt("state"));
        assertEquals("156520100", info.getString("area_ext_full_code"));
        assertEquals("20.00", info.getString("user_balance"));

        // the user redeems a movie ticket in the app, then another app spends it on a video
        XulDataService.obtainDataService().query(TestProvider.DP_CARDS)
                .where(TestProvider.DK_ACTION).is(TestProvider.DKV_ACT_ACTIVATE_EXCHANGE_CARD)
                .where(TestProvider.DK_CARD_SN).is("8820000000000001").exec(new XulDataCallback());
        // Redemption runs asynchronously, so the test waits until the backend has seen n218_a_5
        // before it lists cards.
        assertTrue(runner.runUntil(() -> !backend.requests("n218_a_5").isEmpty(), 10_000));
        // use_state "0" is passed upstream unchanged as nns_use_state, and the redeemed card is
        // the only one listed.
        JSONObject cards = call(() -> service.getUserCards("{\"use_state\":\"0\",\"cp_id\":\"cp_a\"}"));
        JSONArray list = cards.getJSONArray("card_list");
        assertEquals(1, list.length());
        assertEquals("8820000000000001", list.getJSONObject(0).getString("card_sn"));
        assertEquals("0", backend.requests("n218_a_6").get(0).get("nns_use_state"));

        // Spends the redeemed card on v1002. The answer names the order after video_name and
        // echoes card_sn.
        JSONObject exchanged = call(() -> service.exchangeMedia("{\"video_id\":\"v1002\",\"video_name\":\"星河远航\",\"video_type\":\"0\","
                + "\"cp_id\":\"cp_a\",\"cp_video_id\":\"cp_v9\",\"card_sn\":\"8820000000000001\"}"));
        assertEquals("0", exchanged.getString("state"));
        assertEquals("星河远航", exchanged.getString("order_name"));
        assertEquals("172800", exchanged.getString("auth_len"));
        assertEquals("8820000000000001", exchanged.getString("card_sn"));

        // The play URL points at the local backend's media path for the same video_id.
        JSONObject play = call(() -> service.mediaAuth("{\"action\":\"MEDIA_AUTH_AND_URL\",\"video_id\":\"v1002\",\"video_type\":\"0\",\"cp_id\":\"cp_a\"}"));
        assertEquals("0", play.getString("state"));
        assertEquals("http://127.0.0.1:18090/media/v1002.m3u8", play.getString("playurl"));
        assertEquals("cp_a", play.getString("cp_id"));
        // a preview of a video that has none answers the server's state
        JSONObject preview = call(() -> service.mediaAuth("{\"action\":\"MEDIA_AUTH_AND_URL\",\"video_id\":\"v1003\",\"video_type\":\"0\","
                + "\"cp_id\":\"cp_a\",\"is_preview\":\"1\"}"));
        // is_preview "1" goes upstream as nns_preview "1". The server's refusal comes back as
        // state "1" with its reason and an empty playurl, not as an error.
        assertEquals("1", backend.requests("n51_a_9").get(0).get("nns_preview"));
        assertEquals("1", preview.getString("state"));
        assertEquals("not purchased", preview.getString("reason"));
        assertEquals("", preview.getString("playurl"));

        // An empty cp_id is accepted. The answer nests product groups, then products, then buy
        // methods.
        JSONObject products = call(() -> service.getProductList("{\"products\":\"p_vip_month\",\"cp_id\":\"\"}"));
        assertEquals("0", products.getString("state"));
        JSONObject group = products.getJSONArray("product_group").getJSONObject(0);
        assertEquals("g_vip", group.getString("id"));
        JSONObject product = group.getJSONArray("product_list").getJSONObject(0);
        assertEquals("p_vip_month", product.getString("id"));
        assertNotNull(product.getJSONArray("buy_methods").getJSONObject(0).getString("price"));
    }

    @Test
    public void inputThatIsNotJsonGetsTheParameterError() throws Exception {
        // Plain text, an empty string, broken JSON and a JSON array all give -101. The array case
        // shows the input must be a JSON object, not merely valid JSON.
        assertEquals(-101, call(() -> service.mediaAuth("video v1001")).getInt("state"));
        assertEquals(-101, call(() -> service.exchangeMedia("")).getInt("state"));
        assertEquals(-101, call(() -> service.getUserCards("{cp_id")).getInt("state"));
        JSONObject products = call(() -> service.getProductList("[]"));
        assertEquals(-101, products.getInt("state"));
        assertEquals("传入参数异常", products.getString("reason"));
        // No product request reached the backend, so bad input is turned away before anything is
        // sent.
        assertTrue(backend.requests("n219_a_5").isEmpty());
    }
}
