/*
 * Reuses the base component node unchanged, except that its type is set to custom-poster-hump.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;

public class Component_ImageHump extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode image = super.createUI(itemData, pw, ph);
        return image.setAttribute("type", "custom-poster-hump");
    }
}
