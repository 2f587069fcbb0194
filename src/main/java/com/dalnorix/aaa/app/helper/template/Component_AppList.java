/*
 * Extends the base UI for an app list. It finds the test_data attr, or appends an empty one, then
 * adds the layout's spacing, app_width and app_height args as item_padding, item_width and
 * item_height pairs. Finally it sets type custom-app-list.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;

public class Component_AppList extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode xulDataNode = super.createUI(itemData, pw, ph);

        XulQuery.XulQueryContext query = XulQuery.compile(ATTR, "[name=test_data]");
        XulDataNode component = query.select(xulDataNode);
        if (component == null) {
            component = xulDataNode.appendChild(createProp(ATTR, "test_data", ""));
        }
        XulDataNode arg_list = itemData.getChildNode("layout").getChildNode("arg_list");
        StringBuffer str = new StringBuffer(component.getValue());
        for (XulDataNode arg = arg_list.getFirstChild(); arg != null; arg = arg.getNext()) {
            String k = arg.getChildNodeValue("k");
            String v = arg.getChildNodeValue("v");

            // Example: a value of video_id:5 with spacing 20 becomes video_id:5;item_padding:20.
            // An empty starting value gives a leading semicolon, which parseExtInfo(String) skips.
            if ("spacing".equals(k)) {
                str.append(";").append("item_padding").append(":").append(v);
            } else if ("app_width".equals(k)) {
                str.append(";").append("item_width").append(":").append(v);
            } else if ("app_height".equals(k)) {
                str.append(";").append("item_height").append(":").append(v);
            }
        }
        component.setValue(str.toString());
        return xulDataNode.setAttribute("type", "custom-app-list");
    }

}
