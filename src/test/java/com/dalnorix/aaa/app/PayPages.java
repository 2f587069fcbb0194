/*
 * Static helpers for the payment tests: closing the runner's activities, finding the last
 * pay-result broadcast for a session, reading an api's last backend call, and finding a view by a
 * bound value. The private constructor keeps the class from being instantiated.
 */
package com.dalnorix.aaa.app;

import android.app.Activity;
import android.content.Intent;

import com.dalnorix.backend.OttBackend;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the payment pages' tests share. */
final class PayPages {
    private PayPages() {
    }

    /** Destroys the test's activities, as the host does once they are left, so none of them hears later messages. */
    static void closeAll(AppRunner runner) {
        // Activities already destroyed are skipped, so calling this twice, from a test and then
        // its @After, does no harm.
        for (Activity a : runner.activities) {
            if (!a.isDestroyed()) {
                try {
                    // performDestroy is not public, so it is reached by reflection; any reflection
                    // failure ends the test as an IllegalStateException.
                    java.lang.reflect.Method destroy = Activity.class.getDeclaredMethod("performDestroy");
                    destroy.setAccessible(true);
                    destroy.invoke(a);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The last pay-result broadcast sent to the CP app of that session, or null. */
    static Intent payResult(String sessionId) {
        Intent found = null;
        // Every broadcast is scanned and a later match replaces an earlier one, so the newest for
        // the session wins.
        for (Intent i : shadowOf(AppRunner.app()).getBroadcastIntents()) {
            if ("com.dalnorix.aaa.app.authorities.pay.result".equals(i.getAction()) && sessionId.equals(i.getStringExtra("session_id"))) {
                found = i;
            }
        }
        return found;
    }

    /** The last call the backend received for the api, or null. */
    static OttBackend.Request last(OttBackend backend, String api) {
        List<OttBackend.Request> calls = backend.requests(api);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** The view of that class whose bound field holds the value. */
    static XulView withData(XulRenderContext page, String cls, String field, String value) {
        for (XulView v : page.findItemsByClass(cls)) {
            String data = v.getDataString(field);
            // contains rather than equals, so a field holding a list or JSON matches on any part
            // of it.
            if (data != null && data.contains(value)) {
                return v;
            }
        }
        // The message carries the page's texts, so a failure shows what was there instead.
        throw new AssertionError("no " + cls + " with " + field + " " + value + " in " + AppRunner.texts(page));
    }
}
