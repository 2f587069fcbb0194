/*
 * Binds MovieService through the intent that resolves to it and calls its AIDL methods from
 * another thread, as a player app would. Each call is checked against the points broadcast and the
 * n224_a_10 call sent to the backend. call runs a method on a "caller" thread while the runner
 * keeps the app going. points waits for the nth points broadcast and reads its amount. broadcasts
 * keeps only the sent broadcasts with the points action.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.dalnorix.aaa.app.service.IVedioService;
import com.dalnorix.aaa.app.service.MovieService;
import com.dalnorix.backend.OttBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A player app reports watch time to MovieService; the user earns points and apps hear of them. */
@RunWith(RobolectricTestRunner.class)
public class MovieServiceTest {
    private static final String POINTS = "android.dalnorix.aaa.getIntergral";
    private OttBackend backend;
    private AppRunner runner;
    private IVedioService service;

    @Before
    public void startAppAndBind() {
        backend = new OttBackend(18090);
        backend.start();
        runner = new AppRunner(false);
        runner.launch();
        assertTrue(runner.runUntil(() -> runner.page("page_user_center") != null, 60_000));
        // Resolving first proves the service is declared for this action and package. Binding then
        // goes through Robolectric's service controller, and the returned binder is wrapped as the
        // AIDL interface.
        Intent intent = new Intent("com.dalnorix.aaa.app.service.MovieService").setPackage("com.dalnorix.aaa.app");
        ResolveInfo ri = AppRunner.app().getPackageManager().resolveService(intent, 0);
        assertEquals(MovieService.class.getName(), ri.serviceInfo.name);
        service = IVedioService.Stub.asInterface(Robolectric.buildService(MovieService.class, intent).create().get().onBind(intent));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private String call(Callable<String> c) throws Exception {
        FutureTask<String> f = new FutureTask<>(c);
        // The separate thread lets runUntil keep advancing the app while the call is pending.
        // f.get then returns the result or rethrows the call's failure.
        new Thread(f, "caller").start();
        assertTrue(runner.runUntil(f::isDone, 10_000));
        return f.get();
    }

    private String points(int n) {
        assertTrue(runner.runUntil(() -> broadcasts().size() >= n, 10_000));
        // n counts from 1, so points(1) reads the first points broadcast.
        return broadcasts().get(n - 1).getStringExtra("intergral");
    }

    private List<Intent> broadcasts() {
        List<Intent> list = shadowOf(AppRunner.app()).getBroadcastIntents();
        list.removeIf(i -> !POINTS.equals(i.getAction()));
        return list;
    }

    @Test
    public void watchTimeEarnsPointsAndIsBroadcast() throws Exception {
        assertEquals("", call(() -> service.setWatchTime("600")));
        // 600 earns 10 points, and 1200 further down earns 20.
        assertEquals("10", points(1));
        OttBackend.Request r = backend.requests("n224_a_10").get(0);
        assertEquals("600", r.get("nns_play_time"));
        // setWatchTime gives no type, and the request carries sign_in_intergral with the
        // play_time_task task type.
        assertEquals("sign_in_intergral", r.get("nns_integral_type_id"));
        assertEquals("play_time_task", r.get("nns_task_type_id"));

        assertEquals("", call(() -> service.setWatchTimeAndIntegralTypeId("1200", "movie_points")));
        assertEquals("20", points(2));
        assertEquals("movie_points", backend.requests("n224_a_10").get(1).get("nns_integral_type_id"));
    }

    @Test
    public void aTimeThatIsNotANumberEarnsNothing() throws Exception {
        // A time that is not a number still returns "" and broadcasts 0 points. The empty type id
        // falls back to sign_in_intergral.
        assertEquals("", call(() -> service.setWatchTimeAndIntegralTypeId("ten minutes", "")));
        assertEquals("0", points(1));
        assertEquals("sign_in_intergral", backend.requests("n224_a_10").get(0).get("nns_integral_type_id"));
    }
}
