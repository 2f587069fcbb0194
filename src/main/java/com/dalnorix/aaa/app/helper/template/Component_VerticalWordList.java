/*
 * Builds a vertical word list one unit taller than the base layout. It passes that height, plus
 * alignment and item limit settings, into its data node.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;

public class Component_VerticalWordList extends BaseComponent {
    /**
     * Set by createUI and read by createData, so createUI must run first on the same instance, or
     * calc_height is 0.
     */
    private int height;

    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode component = super.createUI(itemData, pw, ph);
        // Example: a base height of 300 becomes 301, and that value is both set on the node and
        // stored in the field.
        height = XulUtils.tryParseInt(component.getAttributeValue("height")) + 1;
        component.setAttribute("height", height);
        return component.setAttribute("type", "custom_vertical_word_list");
    }

    @Override
    public XulDataNode createData(XulDataNode itemData) {
        XulDataNode dataNode = super.createData(itemData);
        initLayoutArgList(itemData);
        dataNode.appendChild("calc_height", String.valueOf(height));
        dataNode.appendChild("item_align", layoutArgList.get("item_align"));
        dataNode.appendChild("item_limit", layoutArgList.get("item_limit"));
        return dataNode;
    }
}
