/*
 * Reuses the base component node but sets a fixed width of 1920 and height of 410, then sets its
 * type to custom_player_playbill.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public class Component_PlayerWithPlaybill extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode component = super.createUI(itemData, pw, ph);
        component.setAttribute("width", 1920);
        component.setAttribute("height", 410);
        return component.setAttribute("type", "custom_player_playbill");
    }
}
