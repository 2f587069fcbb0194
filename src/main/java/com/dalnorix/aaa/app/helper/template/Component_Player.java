/*
 * Reuses the base component node and only sets its type to custom-player before returning it.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public class Component_Player extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode player = super.createUI(itemData, pw, ph);
        return player.setAttribute("type", "custom-player");
    }
}
