/*
 * Activity that chooses which page and behavior to show, posts each lifecycle step to the message
 * center, and builds Android views for XUL external-view types. An intent action can select a page
 * from UiManager. That page info then replaces the behavior name, layout file and page id the base
 * class would use. Every lifecycle message carries a new PageEventInfo snapshot. Key-down codes
 * reach the self-check hot-key listener before the base class converts and dispatches the event.
 */
package com.dalnorix.aaa.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.widget.XulExtTextView;
import com.dalnorix.aaa.app.widget.XulExtWebView;
import com.dalnorix.aaa.app.widget.XulExt_ExternalAndroidFrameLayout;
import com.dalnorix.aaa.app.widget.XulExt_ExternalEditBox;
import com.dalnorix.data.acquisition.STCPage;
import com.dalnorix.selfcheck.SelfCheckHotKeyListener;
import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.utils.XulTime;

import java.lang.ref.WeakReference;

public class CommonActivity extends AppBaseActivity {

    /**
     * Snapshot of a page at the moment of an event. Page ids and time are copied, and presenter,
     * focus and STC page are held weakly so a posted message does not keep the activity alive.
     */
    public static class PageEventInfo {
        public static PageEventInfo obtain(XulPresenter presenter, STCPage stcPage, XulDataNode node) {
            return new PageEventInfo(presenter, null, stcPage, node);
        }

        public static PageEventInfo obtain(XulPresenter presenter) {
            return new PageEventInfo(presenter, null, null, null);
        }

        public static PageEventInfo obtain(XulPresenter presenter, XulView focus) {
            return new PageEventInfo(presenter, focus, null, null);
        }

        public PageEventInfo(XulPresenter presenter, XulView focus, STCPage stcPage, XulDataNode node) {
            // A null focus leaves this field itself null, while a null stcPage is still wrapped,
            // so readers must null-check focus but only the result of stcPageWeakReference.get().
            this.focus = focus != null ? focus.getWeakReference() : null;
            pageId = presenter.xulGetCurPageId();
            intentPageId = presenter.xulGetIntentPageId();
            this.presenter = new WeakReference<XulPresenter>(presenter);
            eventTime = XulTime.currentTimeMillis();
            this.stcPageWeakReference = new WeakReference<STCPage>(stcPage);
            dataNode = node;
        }

        public final String pageId;
        public final String intentPageId;
        public final WeakReference<XulPresenter> presenter;
        public final WeakReference<XulView> focus;
        public final WeakReference<STCPage> stcPageWeakReference;
        public final long eventTime;
        /**
         * Unlike the other references, the data node is held strongly for as long as the event
         * object lives.
         */
        public final XulDataNode dataNode;

        /**
         * The list-page fields start as empty strings, not null, until a handler sets them.
         */
        private String listPageTypeChild = "";
        private String listPageSourcePath = "";

        public void setListPageTypeChild(String type){
            listPageTypeChild = type;
        }
        public String getListPageTypeChild(){
            return listPageTypeChild;
        }
        public void setListPageSourcePath(String path){
            listPageSourcePath = path;
        }
        public String getListPageSourcePath(){
            return listPageSourcePath;
        }
    }

    public static final String PAGE_SPLASH = "page_splash";
    public static final String BEHAVIOR_SPLASH = "SplashBehavior";

    private UiManager.UiPageInfo pageInfo;

    @Override
    protected void xulOnInitXulBehavior(String behaviorName) {
        // A recognised intent action wins over behaviorName; an empty result means no external
        // request was matched.
        String externalUIBehavior = dealExternalRequest();
        if (TextUtils.isEmpty(externalUIBehavior)){
            String intentPageId = xulGetIntentPageId();
            // The splash behavior is used only when no behavior name was given and the intent page
            // is empty or is the splash page itself.
            boolean isSplashPage = TextUtils.isEmpty(intentPageId) || intentPageId.equals(CommonActivity.PAGE_SPLASH);
            if (isSplashPage && TextUtils.isEmpty(behaviorName)) {
                behaviorName = CommonActivity.BEHAVIOR_SPLASH;
            }
            super.xulOnInitXulBehavior(behaviorName);
        }else {
            super.xulOnInitXulBehavior(externalUIBehavior);
        }
    }

    /**
     * Maps the intent action to a UiManager page and returns its behavior name, or "" when there
     * is no intent or the action is not one of the three listed. As a side effect it stores that
     * page in pageInfo, which later overrides the layout file and page id.
     */
    private String dealExternalRequest() {
        String externalUIBehavior = "";
        Intent intent = getIntent();

        if (intent == null){
            return externalUIBehavior;
        }

        Bundle extras = intent.getBundleExtra("xul_behavior_params");
        if (extras == null) {
            // Falls back to all intent extras, and the result is written back under the same key
            // so later readers find the params bundle in one place.
            extras = intent.getExtras();
        }
        intent.putExtra("xul_behavior_params", extras);

        if (!TextUtils.isEmpty(intent.getAction())){
            //进入个人中心页面
            if ("com.dalnorix.aaa.app.show.user.center".equals(intent.getAction())){
                pageInfo = UiManager.getPageInfo("page_user_center");
                externalUIBehavior = pageInfo.behavior;
            }else if ("com.dalnorix.aaa.app.show.product.list".equals(intent.getAction())){  //进入产品订购页面
                pageInfo = UiManager.getPageInfo("page_product_order");
                externalUIBehavior = pageInfo.behavior;
            } else if ("com.dalnorix.aaa.app.show.promotion.center".equals(intent.getAction())){  //引导大厅
                pageInfo = UiManager.getPageInfo("page_promotion_center");
                externalUIBehavior = pageInfo.behavior;
            }
        }

        return externalUIBehavior;
    }

    @Override
    public void xulLoadLayoutFile(String xulIndexFile) {
        // When an intent action selected a page, its own layout file is loaded instead of the
        // requested one.
        if (null != pageInfo) {
            xulIndexFile = pageInfo.xulFile;
        }
        super.xulLoadLayoutFile(xulIndexFile);
    }

    @Override
    protected void xulCreatePage(String pageId) {
        String resolvedPageId;
        if (null != pageInfo) {
            resolvedPageId = pageInfo.pageId;
        } else {
            resolvedPageId = pageId;
        }
        // Example: with no page info and an empty pageId, the page created is "page_splash".
        if (TextUtils.isEmpty(resolvedPageId)) {
            resolvedPageId = PAGE_SPLASH;
        }
        super.xulCreatePage(resolvedPageId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes after super.onCreate and is undone in onDestroy after the destroyed
        // event is posted.
        XulMessageCenter.getDefault().register(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The created event is posted after super.onPostCreate, unlike the later lifecycle events,
        // which are posted before their super call.
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_CREATED).setData(PageEventInfo.obtain(this)).post();
    }

    @Override
    protected void onStart() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_STARTED).setData(PageEventInfo.obtain(this)).post();
        super.onStart();
    }

    @Override
    protected void onResume() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_RESUMED).setData(PageEventInfo.obtain(this)).post();
        super.onResume();
    }

    @Override
    protected void onPause() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_PAUSED).setData(PageEventInfo.obtain(this)).post();
        super.onPause();
    }

    @Override
    protected void onStop() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_STOPPED).setData(PageEventInfo.obtain(this)).post();
        // The stopped event is posted before super.onStop, which shuts down the page check tool.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        XulMessageCenter.buildMessage().setTag(CommonMessage.EVENT_ACTIVITY_DESTROYED).setData(PageEventInfo.obtain(this)).post();
        XulMessageCenter.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            // The listener gets the raw key code, before AppBaseActivity converts the event
            // through CustomKeyEvent.
            SelfCheckHotKeyListener.listenKeyInput(event.getKeyCode());
        }

        return super.dispatchKeyEvent(event);
    }

    public CommonActivity() {
    }

    @Override
    public IXulExternalView xulCreateExternalView(String type, int x, int y, int w, int h, XulView xulView) {
        // Types the base class already handles take precedence; only the types it returns null for
        // are built here.
        IXulExternalView view = super.xulCreateExternalView(type, x, y, w, h, xulView);
        if (view != null) {
            return view;
        }
        if ("Android.FrameLayout".equals(type)) {
            XulExt_ExternalAndroidFrameLayout externalSurfaceView = new XulExt_ExternalAndroidFrameLayout(this, xulView);
            FrameLayout renderContextView = xulGetRenderContextView();
            // Only the frame layout is placed at x, y via margins; the edit box, text view and web
            // view below are only sized w by h.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
            layoutParams.leftMargin = x;
            layoutParams.topMargin = y;
            renderContextView.addView(externalSurfaceView, layoutParams);
            return externalSurfaceView;
        }
        if ("Android.EditBox".equals(type)) {
            XulExt_ExternalEditBox externalSurfaceView = new XulExt_ExternalEditBox(this, xulView);
            FrameLayout renderContextView = xulGetRenderContextView();
            renderContextView.addView(externalSurfaceView, w, h);
            return externalSurfaceView;
        }
        if ("Android.TextView".equals(type)) {
            XulExtTextView externalSurfaceView = new XulExtTextView(this, xulView);
            FrameLayout renderContextView = xulGetRenderContextView();
            renderContextView.addView(externalSurfaceView, w, h);
            return externalSurfaceView;
        }
        if ("Android.WebView".equals(type)) {
            XulExtWebView externalSurfaceView = new XulExtWebView(this, xulView);
            FrameLayout renderContextView = xulGetRenderContextView();
            renderContextView.addView(externalSurfaceView, w, h);
            return externalSurfaceView;
        }
        // Unknown types yield no external view.
        return null;
    }

}
