/*
 * Registers a UI behavior that, once the page has rendered, inflates a layout into the page's
 * render view and fills its web_root frame with a full-size WebView that loads the URL taken from
 * the behavior params. register() must run before the framework can create the behavior by NAME.
 * xulOnRenderIsReady() builds the view, and xulOnDestroy() releases the WebView before the base
 * teardown runs.
 */
package com.dalnorix.aaa.app.behavior;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalnorix.aaa.app.R;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;

/**
 * page_ext_web: shows the web page whose address the opener passes as "ex_url", over the whole
 * page. BACK closes it.
 */
public class ExtWebBehavior extends BaseBehavior {
    public static final String NAME = ExtWebBehavior.class.getSimpleName();
    public static final String PAGE_ID = "page_ext_web";
    public static final String PARAM_URL = "ex_url";

    private WebView webView;

    public ExtWebBehavior(XulPresenter presenter) {
        super(presenter);
    }

    public static void register() {
        XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
            @Override
            public XulUiBehavior createBehavior(XulPresenter presenter) {
                return new ExtWebBehavior(presenter);
            }

            @Override
            public Class getBehaviorClass() {
                return ExtWebBehavior.class;
            }
        });
    }

    @Override
    public void xulOnRenderIsReady() {
        super.xulOnRenderIsReady();
        // Null params and an empty or missing url both end here, with nothing added to the page.
        String url = xulGetBehaviorParams() == null ? null : xulGetBehaviorParams().getString(PARAM_URL);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The render view is passed as parent so the layout params resolve against it, but
        // attachToRoot is false; the layout is added explicitly further down, once the WebView is
        // inside it.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.activity_web_new, xulGetRenderContextView(), false);
        FrameLayout webRoot = (FrameLayout) layout.findViewById(R.id.web_root);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());
        webRoot.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        xulGetRenderContextView().addView(layout);
        // Focus moves to the WebView so key input reaches the loaded page rather than the view
        // behind it.
        webView.requestFocus();
        webView.loadUrl(url);
    }

    @Override
    public void xulOnDestroy() {
        // The WebView is destroyed and cleared before super, so a second destroy call finds null
        // and skips it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.xulOnDestroy();
    }

    @Override
    protected void appOnStartUp(boolean startOk) {
    }

    @Override
    protected XulDataNode prepareBigDataParams() {
        // page_id and page_type both carry the same page id.
        XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
        bigDataParams.appendChild("page_id", PAGE_ID);
        bigDataParams.appendChild("page_type", PAGE_ID);
        return bigDataParams;
    }
}
