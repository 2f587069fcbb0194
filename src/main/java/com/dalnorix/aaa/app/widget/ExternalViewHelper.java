/*
 * Placement and removal shared by the views that implement IXulExternalView.
 */
package com.dalnorix.aaa.app.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * What the Android views hosted for XUL items share.
 */
final class ExternalViewHelper {
    private ExternalViewHelper() {
    }

    /**
     * Places the view by margins and size. It must already sit in a FrameLayout.
     */
    static void moveTo(View view, int x, int y, int w, int h) {
        // The cast fails if the view's layout params are not FrameLayout.LayoutParams.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        // Changing fields of the existing params does not by itself lay the view out again.
        view.requestLayout();
    }

    static void removeFromParent(View view) {
        // A view that is not attached is left as it is.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }
}
