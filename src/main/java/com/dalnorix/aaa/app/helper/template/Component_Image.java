/*
 * Turns one template item into a poster image node. It places and sizes the node from the layout
 * child against the parent size pw by ph, and it sets the default picture and the click and
 * loading actions. It then reads the layout-level arg_list into a key map that switches on the
 * title, the detail text, a corner mark and focus settings. Every setting is appended as a prop
 * child, so what is shown depends on which props are present.
 */
package com.dalnorix.aaa.app.helper.template;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;

import java.util.HashMap;
import java.util.Map;

public class Component_Image extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode image = XulDataNode.obtainDataNode("item");
        image.setAttribute("type", "image");
        XulDataNode layout = itemData.getChildNode("layout");
        // Width and height are kept in locals because the corner mark later checks its own size
        // against them and positions itself inside the space they leave.
        int item_width = getLayout_width(layout, pw);
        int item_height = getLayout_height(layout, ph);
        image.appendChild(createProp("attr", "x", String.valueOf(getLayout_x(layout, pw))));
        image.appendChild(createProp("attr", "y", String.valueOf(getLayout_y(layout, ph))));
        image.appendChild(createProp("attr", "width", String.valueOf(item_width)));
        image.appendChild(createProp("attr", "height", String.valueOf(item_height)));
        addLayout_extInfo(image, layout);

        image.setAttribute("class", "custom_component,custom-poster");

        String img_def = itemData.getAttributeValue("img_default");
        if (!TextUtils.isEmpty(img_def)) {
            // The default picture goes into slot img.2 with a scale: prefix; nothing is added when
            // img_default is empty or absent.
            XulDataNode img = createProp("attr", "img.2", "scale:" + img_def);
            image.appendChild(img);
        }

        String uiAction = itemData.getChildNodeValue("action");
        // arg_list
        XulDataNode extInfo = createExtInfo(itemData.getChildNode("arg_list"), uiAction);
        // test_data is added only when createExtInfo returns a node, and it holds that node's
        // custom_data_info child.
        if (extInfo != null) {
            image.appendChild(createProp("attr", "test_data", extInfo.getChildNodeValue("custom_data_info")));
        }

        image.appendChild(createProp("attr", "test_action", uiAction));

        // The loading action comes from the action attribute of the action_loading child. With no
        // such child, or an empty attribute, neither loading_data nor loading_action is added.
        String actionLoading = "";
        if (itemData.getChildNode("action_loading") != null) {
            actionLoading = itemData.getChildNode("action_loading").getAttributeValue("action");
        }
        if (!TextUtils.isEmpty(actionLoading)) {
            XulDataNode loadingExtInfo = createExtInfo(itemData.getChildNode("action_loading", "arg_list"), actionLoading);
            if (loadingExtInfo != null) {
                String custom_data_info = loadingExtInfo.getChildNodeValue("custom_data_info");
                image.appendChild(createProp("attr", "loading_data", custom_data_info));
            }

            image.appendChild(createProp("attr", "loading_action", actionLoading));
        }

        // item层的arg_list和layout层的arg_list 是有区分的
        XulDataNode layoutArgList = layout.getChildNode("arg_list");
        if (layoutArgList != null) {
            // Entries with an empty k or v are skipped, and for a repeated k the later entry wins
            // because put overwrites it.
            Map<String, String> map = new HashMap<String, String>();
            for (XulDataNode itemDataNode = layoutArgList.getFirstChild(); itemDataNode != null; itemDataNode = itemDataNode.getNext()) {
                String k = itemDataNode.getChildNodeValue("k");
                String v = itemDataNode.getChildNodeValue("v");
                if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                    map.put(k, v);
                }
            }

            // 是否显示 精确到每个海报都可以配置
            String showTitle = map.get("is_show_title");
            if (!TextUtils.isEmpty(showTitle)) {
                // Only the exact string 1 turns the title on; any other value, such as 0 or true,
                // adds nothing.
                boolean isShowTitle = "1".equals(showTitle);
                if (isShowTitle) {
                    image.appendChild(createProp("attr", "text", itemData.getAttributeValue("name")));
                    image.appendChild(createProp("attr", "img.3.visible", "true"));
                }
            }

            // 浮动提示数字图标 last_time
            String lastTime = map.get("last_time");
            image.appendChild(createProp("attr", "last_time", lastTime));

            // 是否显示描述信息
            String showDetail = map.get("is_show_detail");
            if (!TextUtils.isEmpty(showDetail)) {
                boolean isShowDetail = "1".equals(showDetail);
                if (isShowDetail) {
                    image.appendChild(createProp("attr", "text", itemData.getAttributeValue("info")));
                    image.appendChild(createProp("attr", "img.6.visible", "true"));
                    image.appendChild(createProp("style", "font-align", "0.5,0.862"));
                }
            }

            // 角标配置 x\y 坐标是根据海报图片自由移动的，宽度和高度是根据角标本身来的。
            String markX = map.get("corner_mark_x");
            String markY = map.get("corner_mark_y");
            String markWidth = map.get("corner_mark_width");
            String markHeight = map.get("corner_mark_height");
            String markImage = map.get("mark_image");
            if (!TextUtils.isEmpty(markImage)) {
                image.appendChild(createProp("attr", "img.4.mode", "center"));
                image.appendChild(createProp("attr", "img.4", "scale:" + markImage));

                int width = XulUtils.tryParseInt(markWidth, 0);
                image.appendChild(createProp("attr", "img.4.width", String.valueOf(width)));

                int height = XulUtils.tryParseInt(markHeight, 0);
                image.appendChild(createProp("attr", "img.4.height", String.valueOf(height)));
                // A zero size hides slot img.4, and tryParseInt here also gives zero for a missing
                // or unparsable value. A mark wider or taller than the poster also hides it.
                if (width == 0 || height == 0 ||
                        width > item_width || height > item_height) {
                    image.appendChild(createProp("attr", "img.4.visible", "false"));
                }

                // x\y 为剩余空间的百分比
                int x = (int) ((item_width - width) * XulUtils.tryParseFloat(markX, 0) / 100);
                int y = (int) ((item_height - height) * XulUtils.tryParseFloat(markY, 0) / 100);
                // The offsets go into padding with y first, then x, then two zeros, and are paired
                // with the 0,0 alignment set next.
                image.appendChild(createProp("attr", "img.4.padding", y + "," + x + "," + 0 + "," + 0));
                image.appendChild(createProp("attr", "img.4.align", "0,0"));
            }

            // 默认获取焦点，除非在数据配置中明确设置不让获取焦点
            String noFocus = map.get("disable_focus");
            // Only the exact value 1 disables focus. In that case a focus child with mode nofocus
            // is added and slots img.0 and img.1 are hidden.
            if (!TextUtils.isEmpty(noFocus) && "1".equals(noFocus)) {
                XulDataNode focus = image.appendChild("focus");
                focus.setAttribute("mode", "nofocus");

                image.appendChild(createProp("attr", "img.0.visible", "false"));
                image.appendChild(createProp("attr", "img.1.visible", "false"));
            }

        }

        return image;
    }
}
