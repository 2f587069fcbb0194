/*
 * Hosts a XUL page in a dialog. The constructor creates the page's render context, a full-size
 * View that draws it, and a FrameLayout root that also holds any edit boxes the page asks for. The
 * render's work is posted to one main-thread Handler, which also carries the auto-dismiss timer.
 * dismiss() clears that Handler and destroys the render context. After that the dialog draws
 * nothing and passes keys straight to Dialog, so a new instance is needed to show the page again.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.R;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xul.XulWorker;
import com.dalnorix.xulapp.XulApplication;

import java.io.InputStream;

/**
 * A dialog that shows one XUL page of the loaded layouts (the dialog pages). The page exists as
 * soon as the constructor returns; xulOnRenderIsReady() follows later on the main thread, once the
 * page is ready, and the page's actions arrive at xulDoAction(). Keys go to the page first.
 */
public class XulBaseDialog extends AppBaseDialog {
    /**
     * Log tag named after the runtime subclass.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * Null after dismiss(), and the drawing and key code check for that.
     */
    protected XulRenderContext _xulRenderContext;

    /**
     * Runs the render's uiRun work on the main thread, so dismiss() can drop all of it at once.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final FrameLayout _root;
    /**
     * 0 means the dialog does not close by itself.
     */
    private int _showTime = 0;
    private final Runnable _autoDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public XulBaseDialog(Context context, String pageId) {
        super(context, R.style.dialogNoTitle);
        _root = new FrameLayout(context);
        final View renderView = new View(context) {
            private final Rect rect = new Rect();

            @Override
            protected void onDraw(Canvas canvas) {
                if (_xulRenderContext != null) {
                    rect.set(0, 0, getWidth(), getHeight());
                    // endDraw() is called only when beginDraw() accepted the canvas.
                    if (_xulRenderContext.beginDraw(canvas, rect)) {
                        _xulRenderContext.endDraw();
                    }
                }
            }
        };
        _root.addView(renderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _xulRenderContext = XulManager.createXulRender(pageId, new XulRenderContext.IXulRenderHandler() {
            @Override
            public void uiRun(Runnable runnable, int delay) {
                _handler.postDelayed(runnable, delay);
            }

            @Override
            public void uiRun(Runnable runnable) {
                _handler.post(runnable);
            }

            @Override
            public void invalidate(Rect rect) {
                // The whole view is redrawn, and the dirty rect is not used.
                renderView.invalidate();
            }

            @Override
            public void onRenderIsReady() {
                xulOnRenderIsReady();
            }

            @Override
            public InputStream getAssets(XulWorker.DownloadItem item, String path) {
                // Assets and app data are read through the application object. Sdcard data is
                // never offered.
                return XulApplication.getAppInstance().xulGetAssets(path);
            }

            @Override
            public InputStream getSdcardData(XulWorker.DownloadItem item, String path) {
                return null;
            }

            @Override
            public InputStream getAppData(XulWorker.DownloadItem item, String path) {
                return XulApplication.getAppInstance().xulGetAppData(path);
            }

            @Override
            public String resolve(XulWorker.DownloadItem item, String path) {
                return XulApplication.getAppInstance().xulResolvePath(item, path);
            }

            @Override
            public IXulExternalView createExternalView(String cls, int x, int y, int width, int height, XulView view) {
                // Only "Android.EditBox" is supported, and null is returned for every other class.
                if (!"Android.EditBox".equals(cls)) {
                    return null;
                }
                XulExt_ExternalEditBox editBox = new XulExt_ExternalEditBox(getContext(), view);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.leftMargin = x;
                lp.topMargin = y;
                // The box is added after the render view, so it is drawn above the page at the
                // item's position.
                _root.addView(editBox, lp);
                return editBox;
            }

            @Override
            public void onRenderEvent(int eventId, int param1, int param2, Object msg) {
            }

            @Override
            public void onDoAction(XulView view, String action, String type, String command, Object userdata) {
                xulDoAction(view, action, type, command, userdata);
            }
        });
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(_root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void xulOnRenderIsReady() {
    }

    /**
     * Called for every action of the page. True when handled.
     */
    protected boolean xulDoAction(XulView view, String action, String type, String command, Object userdata) {
        return false;
    }

    /**
     * With ms above 0 the dialog closes by itself ms after it is shown.
     */
    public void setShowTime(int ms) {
        _showTime = ms;
    }

    @Override
    public void show() {
        super.show();
        if (_showTime > 0) {
            // Removing the timer first means a second show() restarts it instead of adding another
            // close.
            _handler.removeCallbacks(_autoDismiss);
            _handler.postDelayed(_autoDismiss, _showTime);
        }
    }

    @Override
    public void dismiss() {
        // The timer is removed before closing, so it cannot fire after this dismiss.
        _handler.removeCallbacks(_autoDismiss);
        super.dismiss();
        // Also drops every pending render task, so none of them runs against the destroyed
        // context.
        _handler.removeCallbacksAndMessages(null);
        if (_xulRenderContext != null) {
            _xulRenderContext.destroy();
            _xulRenderContext = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Dialog handling, such as closing on BACK, happens only for keys the page leaves
        // unhandled.
        if (_xulRenderContext != null && _xulRenderContext.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
