/*
 * Activity that announces each of its lifecycle stages on the default message center and builds
 * native Android views for layout elements the base class does not handle. At every stage from
 * onPostCreate to onDestroy it posts the matching EVENT_ACTIVITY_* tag, carrying a fresh
 * PageEventInfo snapshot of the current and intent page ids. It registers with the message center
 * in onCreate and unregisters in onDestroy. When the intent page id is empty or equals
 * PAGE_EXT_WEB, an empty behavior id falls back to ExtWebBehavior.NAME.
 */
package com.dalnorix.aaa.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.behavior.ExtWebBehavior;
import com.dalnorix.aaa.app.widget.XulExt_ExternalAndroidFrameLayout;
import com.dalnorix.aaa.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulTime;

import java.lang.ref.WeakReference;

public class ExtWebActivity extends AppBaseActivity {
    public static final String PAGE_EXT_WEB = "page_ext_web";

    /**
     * Snapshot of a page at event time. The presenter and focused view are held through weak
     * references, so a posted message does not keep them reachable, and readers must null-check
     * get().
     */
    public static class PageEventInfo {
        public final WeakReference<XulView> focus;
        public final WeakReference<XulPresenter> presenter;
        public final String pageId;
        public final String intentPageId;
        public final long eventTime;

        /**
         * The two list-page strings are the only mutable fields. They default to empty rather than
         * null and can be filled in after the snapshot is built.
         */
        private String listPageTypeChild = "";

        public void setListPageSourcePath(String listPageSourcePath) {
            this.listPageSourcePath = listPageSourcePath;
        }

        public String getListPageSourcePath() {
            return listPageSourcePath;
        }

        private String listPageSourcePath = "";

        public void setListPageTypeChild(String childType) {
            listPageTypeChild = childType;
        }

        public String getListPageTypeChild() {
            return listPageTypeChild;
        }

        public PageEventInfo(XulPresenter presenter, XulView v) {
            // focus itself is null, not an empty reference, when no view is passed, as in
            // obtain(presenter).
            this.focus = v != null ? v.getWeakReference() : null;
            // presenter is dereferenced directly, so it must not be null.
            this.pageId = presenter.xulGetCurPageId();
            this.intentPageId = presenter.xulGetIntentPageId();
            this.presenter = new WeakReference<>(presenter);
            // Stamped once at construction; the setters do not change it.
            this.eventTime = XulTime.currentTimeMillis();
        }

        public static PageEventInfo obtain(XulPresenter presenter) {
            return new PageEventInfo(presenter, null);
        }

        public static PageEventInfo obtain(XulPresenter presenter, XulView v) {
            return new PageEventInfo(presenter, v);
        }
    }

    public final static String BEHAVIOR_SPLASH = ExtWebBehavior.NAME;

    @Override
    protected void xulOnInitXulBehavior(String behaviorResId) {
        String intentPageId = xulGetIntentPageId();
        // Example: intent page id page_ext_web with an empty behaviorResId becomes
        // ExtWebBehavior.NAME. Any other non-empty page id passes behaviorResId through unchanged,
        // even when it is empty.
        if (TextUtils.isEmpty(intentPageId) || intentPageId.equals(PAGE_EXT_WEB)) {
            if (TextUtils.isEmpty(behaviorResId)) {
                behaviorResId = BEHAVIOR_SPLASH;
            }
        }
        super.xulOnInitXulBehavior(behaviorResId);
    }

    @Override
    protected void xulCreatePage(String defPageId) {
        super.xulCreatePage(defPageId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy.
        XulMessageCenter.getDefault().register(this);
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Posted after super.onPostCreate, while the later stages post before calling super.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_CREATED)
                .setData(PageEventInfo.obtain(this)).post();
    }

    @Override
    protected void onStart() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_STARTED)
                .setData(PageEventInfo.obtain(this)).post();
        super.onStart();
    }

    @Override
    protected void onResume() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_RESUMED)
                .setData(PageEventInfo.obtain(this)).post();
        super.onResume();
    }


    @Override
    protected void onPause() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_PAUSED)
                .setData(PageEventInfo.obtain(this)).post();
        super.onPause();
    }

    @Override
    protected void onStop() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_STOPPED)
                .setData(PageEventInfo.obtain(this)).post();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_DESTROYED)
                .setData(PageEventInfo.obtain(this)).post();
        // Unregisters after the DESTROYED message is posted and before the base class tears down.
        XulMessageCenter.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public IXulExternalView xulCreateExternalView(String cls, int x, int y, int width, int height, XulView view) {
        // The base class gets the first chance; only a null result falls through to the two
        // classes handled here.
        IXulExternalView v = super.xulCreateExternalView(cls, x, y, width, height, view);
        if (v != null) {
            return v;
        }
        if ("Android.FrameLayout".equals(cls)) {
            XulExt_ExternalAndroidFrameLayout xulExt_externalAndroidFrameLayout = new XulExt_ExternalAndroidFrameLayout(this, view);
            FrameLayout xulRootView = xulGetRenderContextView();
            // Placed absolutely in the render root through margins. For example, x=100 and y=40
            // give leftMargin 100 and topMargin 40 at the requested size.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            xulRootView.addView(xulExt_externalAndroidFrameLayout, layoutParams);
            return xulExt_externalAndroidFrameLayout;
        } else if ("Android.EditBox".equals(cls)) {
            XulExt_ExternalEditBox editBox = new XulExt_ExternalEditBox(this, view);
            FrameLayout layout = xulGetRenderContextView();
            // Only the size is set here. x and y are not applied, so the box sits at the root's
            // default child position.
            layout.addView(editBox, width, height);
            return editBox;
        }
        // Any other class name yields null.
        return null;
    }
}
