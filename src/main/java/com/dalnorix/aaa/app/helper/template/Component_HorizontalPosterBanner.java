/*
 * Sets the vertical focus-show grid type and replaces the percentage-based size from the layout
 * with a fixed 1920 by 890.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public class Component_HorizontalPosterBanner extends BaseComponent {

    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode xulDataNode = super.createUI(itemData, pw, ph);
        xulDataNode.setAttribute("type", "custom-grid-page-vertical-focus-show");

        xulDataNode.setAttribute("width", "1920");
        xulDataNode.setAttribute("height", "890");
        return xulDataNode;
    }
}
