/*
 * Builds the base component node and tags it with type custom-grid-page-horizontal; data creation
 * is inherited unchanged.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public class Component_GridHorizontalPage extends BaseComponent {

    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode dataNode = super.createUI(itemData, pw, ph);
        dataNode.setAttribute("type", "custom-grid-page-horizontal");
        return dataNode;
    }
}
