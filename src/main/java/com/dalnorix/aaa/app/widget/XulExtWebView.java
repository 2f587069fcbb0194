/*
 * Shows a WebView as an IXulExternalView. The XUL renderer moves, shows, focuses and destroys it
 * through the ext* calls. The item's "url" is loaded at construction, on extSyncData() and on
 * setAttr("url").
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;

/**
 * A web page in place of its XUL item. The item's "url" attribute names the page; links open in
 * the same view.
 */
public class XulExtWebView extends WebView implements IXulExternalView {
    XulView _view;
    /**
     * The last address loaded. It stays null until a non-empty url arrives.
     */
    private String url;

    public XulExtWebView(Context context, XulView view) {
        super(context);
        _view = view;
        // Pages may run scripts.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        extSyncData();
    }

    @Override
    public void extMoveTo(int x, int y, int w, int h) {
        ExternalViewHelper.moveTo(this, x, y, w, h);
    }

    @Override
    public void extMoveTo(Rect rect) {
        extMoveTo(rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Every key goes to the page, so it can scroll and follow links.
     */
    @Override
    public boolean extOnKeyEvent(KeyEvent event) {
        // The result says whether the WebView consumed the key.
        return dispatchKeyEvent(event);
    }

    @Override
    public void extOnFocus() {
        requestFocus();
    }

    @Override
    public void extOnBlur() {
        clearFocus();
    }

    @Override
    public void extShow() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void extHide() {
        setVisibility(View.GONE);
    }

    @Override
    public void extDestroy() {
        // The view is taken out of the layout before destroy(), and it must not be used after
        // that.
        ExternalViewHelper.removeFromParent(this);
        destroy();
    }

    @Override
    public String getAttr(String attrname, String defvalue) {
        if ("url".equals(attrname)) {
            // Returns the current address even when it is null, ignoring defvalue.
            return url;
        }
        return defvalue;
    }

    @Override
    public boolean setAttr(String attrname, String attrvalue) {
        if ("url".equals(attrname)) {
            load(attrvalue);
            // Reports the attribute as handled even when the value was empty or unchanged and
            // nothing was loaded.
            return true;
        }
        return false;
    }

    @Override
    public void extSyncData() {
        load(_view.getAttrString("url"));
    }

    // A page is loaded again only when the address changes.
    private void load(String newUrl) {
        // An empty value is ignored, so clearing the attribute keeps the current page.
        if (!TextUtils.isEmpty(newUrl) && !newUrl.equals(url)) {
            url = newUrl;
            loadUrl(newUrl);
        }
    }
}
