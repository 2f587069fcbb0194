/*
 * Test harness that drives the app under Robolectric. start and launch build activities through
 * their full start-up and record them. runUntil advances the main looper in steps and, after each
 * step, startRequested starts every activity that the app asked for and can print new pages and
 * dialogs. The static helpers find the XUL page of a dialog and flatten a XUL view tree into
 * indented text, one line per view with an id, a text or a native view.
 */
package com.dalnorix.aaa.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as the host does: starts activities from intents, runs the main looper while the
 * app's background work (HTTP, timers) goes on, and starts each activity the app asks for.
 */
public class AppRunner {
    /**
     * Every activity this runner started, oldest first, including ones that have since finished.
     */
    public final List<Activity> activities = new ArrayList<>();
    /**
     * Every intent the app passed to startActivity, recorded as it was picked up, whether or not
     * it could be started.
     */
    public final List<Intent> started = new ArrayList<>();
    /**
     * When true, each started activity and each new dialog is printed to standard output.
     */
    private final boolean print;
    /**
     * The dialog printed last, kept so the same dialog is not printed again on every step.
     */
    private Dialog printedDialog;

    /**
     * Setting the default uncaught exception handler affects every thread in the test JVM, not
     * just this runner.
     */
    public AppRunner(boolean print) {
        this.print = print;
        // LoggerCrashHandler ends the process on an uncaught exception; a test reports it instead.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * The Application that Robolectric created for the current test.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity start(Intent intent) {
        ComponentName cn = intent.getComponent();
        // An implicit intent is resolved to a component; when nothing in the package answers it,
        // the method returns null instead of failing, so requests for outside apps are only
        // recorded.
        if (cn == null) {
            ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
            if (ri == null) {
                return null;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            // asSubclass throws ClassCastException if the component is not an Activity.
            Class<? extends Activity> cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            // The intent is copied before the component is set, so the caller's intent is left
            // unchanged.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent).setComponent(cn));
            // ActivityController.setup runs create, start, postCreate, resume and visible, so the
            // returned activity is fully started.
            Activity a = c.setup().get();
            activities.add(a);
            return a;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the package's launcher activity, as the home screen would.
     */
    public Activity launch() {
        Application app = app();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Runs the main looper in 100 ms steps of app time, starting requested activities, until done
     * says so. Each step gives the app's threads and the backend 20 ms of real time; once the app
     * time is spent, the looper keeps running without moving the clock until the real time spent
     * reaches the app time (8 s at most), so a slow machine still gets the answers in flight.
     */
    public boolean runUntil(BooleanSupplier done, long appMillis) {
        // java.time reads the machine's clock; System's clock is the app's under Robolectric.
        long realEnd = java.time.Instant.now().toEpochMilli() + Math.min(appMillis, 8000);
        // Example with appMillis 500: t = 0 to 400 each advance the clock by 100 ms (500 ms of app
        // time), t = 500 only idles, and later steps run only until about 500 ms of real time have
        // passed since the call, each step sleeping 20 ms.
        for (long t = 0; t <= appMillis || java.time.Instant.now().toEpochMilli() < realEnd; t += 100) {
            // idle runs every task that is already due, without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            startRequested();
            // done is checked after the activities requested in this step have been started, so it
            // can look for a new page.
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false.
                return false;
            }
            // Once the app time is spent, the clock stops moving, and the remaining steps only
            // give threads and the backend real time.
            if (t < appMillis) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        // One last check after the time runs out, so a condition met on the final step still
        // counts.
        return done.getAsBoolean();
    }

    /**
     * Drains Robolectric's queue of started activity intents in order; an activity that starts
     * another while being set up adds to the same queue, and that one is started in this same
     * loop.
     */
    public void startRequested() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(next);
            Activity a = start(next);
            if (print && a != null) {
                System.out.println(describe(a));
            }
        }
        // Only the newest dialog is looked at, so a dialog that is replaced within one step is
        // never printed.
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog is compared by identity; a dialog is printed once, and only while it is
        // showing.
        if (print && d != null && d != printedDialog && d.isShowing()) {
            printedDialog = d;
            System.out.println("== dialog " + d.getClass().getSimpleName() + dump(dialogPage(d)));
        }
    }

    /** The XUL page of a dialog the app shows (XulBaseDialog keeps it in _xulRenderContext). */
    public static XulRenderContext dialogPage(Dialog d) {
        // getDeclaredField sees only the fields of the exact class, so the walk goes up through
        // the superclasses, and the first class that declares the field wins; without one, the
        // result is null.
        for (Class<?> c = d.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // A field with that name but a different type makes the cast throw
                // ClassCastException, which is not caught here.
                java.lang.reflect.Field f = c.getDeclaredField("_xulRenderContext");
                f.setAccessible(true);
                return (XulRenderContext) f.get(d);
            } catch (ReflectiveOperationException e) {
                // not on this class
            }
        }
        return null;
    }

    /** Every visible text of a page, in document order. */
    public static String texts(XulRenderContext ctx) {
        StringBuilder sb = new StringBuilder();
        // A null context gives "", so callers can pass the result of dialogPage without checking
        // it.
        if (ctx != null) dump(ctx.getLayout(), "", sb);
        return sb.toString();
    }

    private static String dump(XulRenderContext ctx) {
        // Continuation lines are indented so that the page lines sit under the "== dialog" header.
        return texts(ctx).replace("\n", "\n  ");
    }

    /** The newest live activity showing the given page, or null. */
    public XulBaseActivity page(String pageId) {
        // The search runs newest first and skips finishing and destroyed activities, so a page
        // that was closed and opened again gives the fresh instance.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (a instanceof XulBaseActivity && !a.isFinishing() && !a.isDestroyed()
                    && pageId.equals(((XulBaseActivity) a).xulGetCurPageId())) {
                return (XulBaseActivity) a;
            }
        }
        return null;
    }

    /**
     * Example output: "== SomeActivity page page_user_center", the indented view lines, and then
     * "params" with the behavior parameters.
     */
    public static String describe(Activity a) {
        StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName());
        // Activities that are not XulBaseActivity get only their class name.
        if (a instanceof XulBaseActivity) {
            XulBaseActivity x = (XulBaseActivity) a;
            sb.append(" page ").append(x.xulGetCurPageId());
            XulRenderContext ctx = x.xulGetRenderContext();
            if (ctx != null && ctx.getLayout() != null) {
                dump(ctx.getLayout(), "  ", sb);
            }
            sb.append("\n  params ").append(x.xulGetBehaviorParams());
        }
        return sb.toString();
    }

    /**
     * Appends one line per notable view at the given indent, then recurses into the children of
     * areas with two more spaces.
     */
    private static void dump(XulView v, String indent, StringBuilder sb) {
        // A view styled display:none is skipped together with all of its children.
        if ("none".equals(v.getStyleString("display"))) {
            return;
        }
        String text = v.getAttrString("text");
        // Views with no id, no text and no native view get no line of their own, but their
        // children are still visited, and the indent grows anyway.
        if (v.getId() != null || (text != null && !text.isEmpty()) || v.getExternalView() != null) {
            // Example: a label with id "title" and text "Hi" gives `label #title "Hi"`; a view
            // without a type prints "view".
            sb.append('\n').append(indent).append(v.getType() == null ? "view" : v.getType());
            if (v.getId() != null) sb.append(" #").append(v.getId());
            if (text != null && !text.isEmpty()) sb.append(" \"").append(text).append('"');
            if (v.getExternalView() != null) sb.append(" [").append(v.getExternalView().getClass().getSimpleName()).append(']');
            // The name of the first bound data node is shown only for areas.
            XulDataNode d = v.getBindingData(0);
            if (d != null && v instanceof XulArea) sb.append(" data=").append(d.getName());
        }
        if (v instanceof XulArea) {
            XulArea area = (XulArea) v;
            for (int i = 0; i < area.getChildNum(); i++) {
                dump(area.getChild(i), indent + "  ", sb);
            }
        }
    }
}
