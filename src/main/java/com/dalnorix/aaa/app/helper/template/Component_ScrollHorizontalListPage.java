/*
 * Reuses the base component node, setting its type to custom-list-page-horizontal and a fixed
 * width of 1920 while keeping the base height.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public class Component_ScrollHorizontalListPage extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode component = super.createUI(itemData, pw, ph);
        component.setAttribute("type", "custom-list-page-horizontal");
        component.setAttribute("width", "1920");
        return component;
    }
}
