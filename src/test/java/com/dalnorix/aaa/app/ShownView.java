/*
 * Walks a XulView tree depth first in child order, pruning every view whose display style is none
 * along with its children, and returns the first view whose text attribute equals the given text.
 * Tests use it to click a button by the label a person would see.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulView;

/** Finds what a person sees on a page: the first shown view with a text. */
final class ShownView {
    private ShownView() {
    }

    /** The first view below v (v included) showing that text and not hidden, or null. */
    static XulView withText(XulView v, String text) {
        if ("none".equals(v.getStyleString("display"))) {
            return null;
        }
        if (text.equals(v.getAttrString("text"))) {
            return v;
        }
        // The instanceof check sits in the loop condition, so a view that is not an area falls
        // straight through to null.
        for (int i = 0; v instanceof XulArea && i < ((XulArea) v).getChildNum(); i++) {
            XulView found = withText(((XulArea) v).getChild(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
