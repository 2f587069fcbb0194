/*
 * Drives JumpRouter against a route the test registers itself. Before each test, initRouter clears
 * the shared event log, inits the router and hands AutoCollect the Routes module, whose collector
 * adds the /user/center route and its login interceptor to DataCenter. The callback, the
 * interceptor and the degrade service all append to events, so each test checks the router's
 * decisions and their order as one list.
 */
package com.dalnorix.xulapp.router;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.dalnorix.aaa.app.AppRunner;
import com.dalnorix.aaa.app.UserCenterActivity;
import com.dalnorix.xulapp.router.IInterface.IInterceptor;
import com.dalnorix.xulapp.router.callback.NavigationCallback;
import com.dalnorix.xulapp.router.core.AutoCollect;
import com.dalnorix.xulapp.router.core.DataCenter;
import com.dalnorix.xulapp.router.core.JumpRouter;
import com.dalnorix.xulapp.router.model.JumpParams;
import com.dalnorix.xulapp.router.model.PageMeta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The page router: routes collected for a module, interceptors, the default jump service, lost jumps. */
@RunWith(RobolectricTestRunner.class)
public class JumpRouterTest {
    /**
     * Static so the collector's interceptor, created apart from any test instance, can append to
     * it.
     */
    static final List<String> events = new ArrayList<>();

    /** A module whose routes a collector registers, as the router's generated collectors do. */
    public static class Routes {
    }

    public static class Routes_STC_Router$$AutoCollect {
        public Routes_STC_Router$$AutoCollect() {
            DataCenter.addRoute("/user/center", new PageMeta("/user/center", "", UserCenterActivity.class));
            // Logs each interception; returning true when the bundle's blocked value is "1" is
            // what makes the router interrupt the jump in the second test.
            IInterceptor login = params -> {
                events.add("intercept " + params.getPath());
                return "1".equals(params.getBundle().getString("blocked"));
            };
            // Registered under the name login with 1 as the pair's first value; ROUTE_INTERCEPTOR
            // ties that name to /user/center, so jumps to that path pass through it.
            DataCenter.INTERCEPTORS.put("login", new Pair<>(1, login));
            DataCenter.ROUTE_INTERCEPTOR.put("/user/center", Collections.singletonList("login"));
        }
    }

    private final NavigationCallback callback = new NavigationCallback() {
        @Override
        public boolean onFound(JumpParams params) {
            // Each callback returns the result of List.add, which is always true for an ArrayList.
            return events.add("found " + params.getPath());
        }

        @Override
        public boolean onLost(int errorCode, JumpParams params) {
            return events.add("lost " + errorCode);
        }

        @Override
        public boolean onArrival(JumpParams params) {
            return events.add("arrival " + params.getPath());
        }

        @Override
        public boolean onInterrupt(JumpParams params) {
            return events.add("interrupt " + params.getPath());
        }
    };

    @Before
    public void initRouter() {
        events.clear();
        JumpRouter.init(AppRunner.app());
        AutoCollect.collect(new Routes());
        // Receives lost jumps made without a callback, as the second /no/such/page navigation
        // shows.
        JumpRouter.setDegradeService((context, params) -> events.add("degrade " + params.getPath()));
    }

    private static JumpParams params(String uri) {
        return JumpRouter.getInstance().buildUri(Uri.parse(uri));
    }

    @Test
    public void navigationStartsTheRoutedActivityWithTheParams() {
        JumpRouter.getInstance().navigation(AppRunner.app(), params("stc://aaa/user/center?from=router"), callback);

        // The interceptor runs before onFound and onArrival; the query parameter from=router then
        // reaches the started intent as a string extra.
        assertEquals(List.of("intercept /user/center", "found /user/center", "arrival /user/center"), events);
        Intent started = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(UserCenterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("router", started.getStringExtra("from"));
        // Masking checks that FLAG_ACTIVITY_NEW_TASK is set whatever other flags the router added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void interruptedAndLostJumpsStartNothing() {
        JumpRouter router = JumpRouter.getInstance();
        // an interceptor stops the jump
        router.navigation(AppRunner.app(), params("stc://aaa/user/center?blocked=1"), callback);
        // no route for the path: the callback takes it (257), or without a callback the degrade service
        router.navigation(AppRunner.app(), params("stc://aaa/no/such/page"), callback);
        router.navigation(AppRunner.app(), params("stc://aaa/no/such/page"));
        // no path at all (256)
        router.navigation(AppRunner.app(), params("stc:"), callback);

        // 257 is given for a path with no route and 256 for a URI with no path; the unrouted jump
        // without a callback shows up only as a degrade event.
        assertEquals(List.of("intercept /user/center", "interrupt /user/center", "lost 257", "degrade /no/such/page", "lost 256"), events);
        assertNull(shadowOf(AppRunner.app()).getNextStartedActivity());
    }
}
