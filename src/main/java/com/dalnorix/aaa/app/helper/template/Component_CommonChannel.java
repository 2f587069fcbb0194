/*
 * Builds a common-channel component on top of Component_Image's UI. It adds custom_common_channel
 * to the class list, appends the order layout argument to the test_data string, and adds img.1
 * attrs for a stretched color image with auto-hide. Data creation stays with the parent.
 */
package com.dalnorix.aaa.app.helper.template;

import com.dalnorix.xul.Utils.XulQuery;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;

public class Component_CommonChannel extends Component_Image {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode dataNode = super.createUI(itemData, pw, ph);
        String classStr = dataNode.getAttributeValue("class");
        // The class set by the parent is kept, with this one added after a comma.
        classStr += ",custom_common_channel";
        dataNode.setAttribute("class", classStr);
        // 获取 order 参数值
        int order = getOrder(itemData);
        XulQuery.XulQueryContext query = XulQuery.compile(ATTR, "[name=test_data]");
        XulDataNode component = query.select(dataNode);
        if (component == null) {
            component = dataNode.appendChild(createProp(ATTR, "test_data", ""));
        }
        StringBuffer str = new StringBuffer(component.getValue());
        // order is appended in every case, as -1 when no order arg is configured.
        str.append(";").append("order").append(":").append(order);
        component.setValue(str.toString());

        XulDataNode img = createProp(ATTR, "img.1", "@color:ff3e9aff");
        dataNode.appendChild(img);
        XulDataNode img_mode = createProp(ATTR, "img.1.mode", "stretch");
        dataNode.appendChild(img_mode);
        XulDataNode img1_autohide = createProp(ATTR, "img.1.auto-hide", "");
        dataNode.appendChild(img1_autohide);

        return dataNode;
    }

    @Override
    public XulDataNode createData(XulDataNode itemData) {
        return super.createData(itemData);
    }

    /**
     * Returns the value of the first order arg, parsed by XulUtils.tryParseInt, or -1 when
     * arg_list is absent or has no order key.
     */
    private int getOrder(XulDataNode itemData) {
        XulDataNode arg_list;
        arg_list = itemData.getChildNode("layout").getChildNode("arg_list");
        int order = -1;
        if (arg_list != null) {
            for (XulDataNode arg = arg_list.getFirstChild(); arg != null; arg = arg.getNext()) {
                String k = arg.getChildNodeValue("k");
                String v = arg.getChildNodeValue("v");
                if ("order".equals(k)) {
                    order = XulUtils.tryParseInt(v);
                    break;
                }
            }
        }
        return order;
    }
}
