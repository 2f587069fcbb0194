/*
 * Gives the XUL renderer a FrameLayout it can move, show, hide and remove like the other external
 * views. Every other method of the interface does nothing.
 */
package com.dalnorix.aaa.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.XulView;

/**
 * A plain Android container placed where its XUL item is, e.g. for a player's surface. It has no
 * attributes and takes no keys.
 */
public class XulExt_ExternalAndroidFrameLayout extends FrameLayout implements IXulExternalView {
    /**
     * The XulView is not kept, so the container never reads the item.
     */
    public XulExt_ExternalAndroidFrameLayout(Context context, XulView view) {
        super(context);
    }

    @Override
    public void extMoveTo(int x, int y, int w, int h) {
        ExternalViewHelper.moveTo(this, x, y, w, h);
    }

    @Override
    public void extMoveTo(Rect rect) {
        extMoveTo(rect.left, rect.top, rect.width(), rect.height());
    }

    @Override
    public boolean extOnKeyEvent(KeyEvent event) {
        // Every key stays with the page.
        return false;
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
        // Only detaches the container. Views inside it stay in it.
        ExternalViewHelper.removeFromParent(this);
    }

    @Override
    public void extSyncData() {
    }

    @Override
    public String getAttr(String attrname, String defvalue) {
        // There are no attributes: every name gives defvalue, and setAttr reports every name as
        // unhandled.
        return defvalue;
    }

    @Override
    public boolean setAttr(String attrname, String attrvalue) {
        return false;
    }
}
