// Stand-in for the performance check tool's XulPageCheckTool: from startUp it watches the page on
// the main looper, and once the page's render context is ready it calls reachStandard with the load
// time in milliseconds. No measuring or tip view beyond that.
package com.dalnorix.perfomance;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dalnorix.xul.XulRenderContext;

public class XulPageCheckTool {
    private static final long CHECK_INTERVAL_MILLS = 100;
    private static final long GIVE_UP_MILLS = 30 * 1000;
    private static volatile boolean pageCheckEnabled = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PageRenderCheckManager.IPerformanceCheckFace checkFace;
    private long startMills;

    public static void enablePageCheck(boolean enable) {
        pageCheckEnabled = enable;
    }

    public void startUp(PageRenderCheckManager.IPerformanceCheckFace face) {
        handler.removeCallbacks(checkTask);
        checkFace = face;
        startMills = SystemClock.uptimeMillis();
        handler.postDelayed(checkTask, CHECK_INTERVAL_MILLS);
    }

    public void shutDown() {
        handler.removeCallbacks(checkTask);
        checkFace = null;
    }

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            PageRenderCheckManager.IPerformanceCheckFace face = checkFace;
            if (face == null) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - startMills;
            PageRenderCheckManager.IPageSpecialFace page;
            try {
                page = face.getSpecialPace();
            } catch (ClassCastException e) {
                checkFace = null;
                return;
            }
            XulRenderContext renderContext = face.getRenderCxt();
            if (pageCheckEnabled && page != null && renderContext != null && renderContext.isReady() && page.onJavaCallReady()) {
                checkFace = null;
                page.reachStandard(elapsed);
            } else if (elapsed < GIVE_UP_MILLS) {
                handler.postDelayed(this, CHECK_INTERVAL_MILLS);
            }
        }
    };
}
