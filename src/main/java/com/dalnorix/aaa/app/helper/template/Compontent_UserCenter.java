/*
 * Reuses the base component node and only sets its type to component_user_info before returning
 * it.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public class Compontent_UserCenter extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode dataNode = super.createUI(itemData, pw, ph);
        dataNode.setAttribute("type", "component_user_info");
        return dataNode;
    }
}
