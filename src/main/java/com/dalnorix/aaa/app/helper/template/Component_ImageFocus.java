/*
 * Builds a focusable image node whose look changes with focus. The default picture shows while
 * unfocused and the focus picture while focused, each switched through normal_attr and focus_attr
 * props. Position and size come from the layout child against pw by ph, the item name becomes the
 * text, and the click action is attached as in the plain poster. The layout arg_list is then read
 * into a key map that sets per-state font sizes and colours, focus, title visibility and picture
 * sizes.
 */
package com.dalnorix.aaa.app.helper.template;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;

import java.util.HashMap;
import java.util.Map;

public class Component_ImageFocus extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode image = XulDataNode.obtainDataNode("item");
        image.setAttribute("type", "image");
        XulDataNode layout = itemData.getChildNode("layout");

        image.setAttribute("class", "custom_component,custom-poster-focus");
        image.appendChild(createProp("attr", "x", String.valueOf(getLayout_x(layout, pw))));
        image.appendChild(createProp("attr", "y", String.valueOf(getLayout_y(layout, ph))));
        image.appendChild(createProp("attr", "width", String.valueOf(getLayout_width(layout, pw))));
        image.appendChild(createProp("attr", "height", String.valueOf(getLayout_height(layout, ph))));
        addLayout_extInfo(image, layout);

        String img_def = itemData.getAttributeValue("img_default");
        if (!TextUtils.isEmpty(img_def)) {
            // When the toScale child is exactly false, the path is used as given. Otherwise,
            // including when toScale is missing, it gets a scale: prefix.
            image.appendChild(createProp("attr", "img.0", "false".equals(itemData.getChildNodeValue("toScale")) ? img_def : "scale:" + img_def));
            // Slot img.0 is visible only while unfocused, and slot img.1 below is visible only
            // while focused.
            image.appendChild(createProp("normal_attr", "img.0.visible", String.valueOf(true)));
            image.appendChild(createProp("focus_attr", "img.0.visible", String.valueOf(false)));
        }

        String img_focus = itemData.getAttributeValue("img_focus");
        if (!TextUtils.isEmpty(img_focus)) {
            image.appendChild(createProp("attr", "img.1", "false".equals(itemData.getChildNodeValue("toScale")) ? img_focus : "scale:" + img_focus));
            image.appendChild(createProp("normal_attr", "img.1.visible", String.valueOf(false)));
            image.appendChild(createProp("focus_attr", "img.1.visible", String.valueOf(true)));
        }

        String name = itemData.getAttributeValue("name");
        // The returned node is kept so the title can be removed again further down when
        // title_is_show asks for it.
        XulDataNode nameNode = image.appendChild(createProp("attr", "text", name));
        image.appendChild(createProp("style", "font-align", "0.5,0.5"));

        String uiAction = itemData.getChildNodeValue("action");
        // arg_list
        XulDataNode extInfo = createExtInfo(itemData.getChildNode("arg_list"), uiAction);
        // test_data is added only when createExtInfo returns a node, and it holds that node's
        // custom_data_info child.
        if (extInfo != null) {
            image.appendChild(createProp("attr", "test_data", extInfo.getChildNodeValue("custom_data_info")));
        }

        image.appendChild(createProp("attr", "test_action", uiAction));

        // item层的arg_list和layout层的arg_list 是有区分的
        XulDataNode layoutArgList = layout.getChildNode("arg_list");
        if (layoutArgList != null) {
            Map<String, String> map = new HashMap<String, String>();
            // Entries missing k or v are skipped, and a repeated k keeps the last value.
            for (XulDataNode itemDataNode = layoutArgList.getFirstChild(); itemDataNode != null; itemDataNode = itemDataNode.getNext()) {
                String k = itemDataNode.getChildNodeValue("k");
                String v = itemDataNode.getChildNodeValue("v");
                if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                    map.put(k, v);
                }
            }

            // 未聚焦字体大小font_size
            String fontSize = map.get("font_size");
            if (!TextUtils.isEmpty(fontSize)) {
                // Font sizes are passed through as given, without parsing or range checks.
                image.appendChild(createProp("normal_style", "font-size", fontSize));
            }

            // 聚焦字体大小font_hover_size
            String fontHoverSize = map.get("font_hover_size");
            if (!TextUtils.isEmpty(fontHoverSize)) {
                image.appendChild(createProp("focus_style", "font-size", fontHoverSize));
            }

            // 未聚焦字体颜色，默认不透明。
            String fontColor = map.get("font_color");
            if (!TextUtils.isEmpty(fontColor)) {
                String fontAlpha = map.get("font_alpha");
                // Alpha is taken as 0..100 and anything outside that becomes "ff". Inside the
                // range the value is scaled to 0..255 and written as two hex digits: 50 gives "7f",
                // 100 gives "ff", 10 gives "19". The result is put in front of the colour string.
                if(!TextUtils.isEmpty(fontAlpha)) {
                    int i_fontAlpha = XulUtils.tryParseInt(fontAlpha);
                    if(i_fontAlpha > 100 || i_fontAlpha < 0){
                        fontAlpha = "ff";
                    } else {
                        fontAlpha = String.format("%02x", i_fontAlpha * 255 / 100);
                    }
                }
                else {
                    fontAlpha = "ff";
                }
                image.appendChild(createProp("normal_style", "font-color", fontAlpha+fontColor));
            }

            // 聚焦字体颜色
            String hoverFontColor = map.get("font_hover_color");
            if (!TextUtils.isEmpty(hoverFontColor)) {
                // Uses the same conversion as for font_alpha. A missing or empty font_hover_alpha,
                // or one outside 0..100, gives ff.
                String fontAlpha = map.get("font_hover_alpha");
                if(!TextUtils.isEmpty(fontAlpha)) {
                    int i_fontAlpha = XulUtils.tryParseInt(fontAlpha);
                    if(i_fontAlpha > 100 || i_fontAlpha < 0){
                        fontAlpha = "ff";
                    } else {
                        fontAlpha = String.format("%02x", i_fontAlpha * 255 / 100);
                    }
                }
                else {
                    fontAlpha = "ff";
                }
                image.appendChild(createProp("focus_style", "font-color", fontAlpha+hoverFontColor));
            }

            // 默认获取焦点，除非在数据配置中明确设置不让获取焦点
            String noFocus = map.get("disable_focus");
            // Only the exact value 1 disables focus. Here, unlike the plain poster, both pictures
            // stay visible.
            if (!TextUtils.isEmpty(noFocus) && "1".equals(noFocus)) {
                XulDataNode focus = image.appendChild("focus");
                focus.setAttribute("mode", "nofocus");
            }

            // 字段代表名(如海报名称)是否显示
            String isShowTitle = map.get("title_is_show");
            // The title stays only when title_is_show is present and not 0, so a missing key hides
            // it. With no layout arg_list at all this check never runs and the title is kept.
            if(TextUtils.isEmpty(isShowTitle) || "0".equals(isShowTitle)) {
                image.removeChild(nameNode);
            }

            // 未聚焦图片宽度和高度
            String imgDefaultWidth = map.get("image_default_width");
            if(!TextUtils.isEmpty(imgDefaultWidth)) {
                // Giving a width or a height also sets the picture mode to center, so giving both
                // appends the same mode prop twice.
                image.appendChild(createProp("attr", "img.0.width", imgDefaultWidth));
                image.appendChild(createProp("attr", "img.0.mode", "center"));
            }
            String imgDefaultHeight = map.get("image_default_height");
            if(!TextUtils.isEmpty(imgDefaultHeight)) {
                image.appendChild(createProp("attr", "img.0.height", imgDefaultHeight));
                image.appendChild(createProp("attr", "img.0.mode", "center"));
            }

            // 聚焦图片的宽度和高度
            String imgFocusWidth = map.get("image_focus_width");
            if(!TextUtils.isEmpty(imgFocusWidth)) {
                image.appendChild(createProp("attr", "img.1.width", imgFocusWidth));
                image.appendChild(createProp("attr", "img.1.mode", "center"));
            }
            String imgFocusHeight = map.get("image_focus_height");
            if(!TextUtils.isEmpty(imgFocusHeight)) {
                image.appendChild(createProp("attr", "img.1.height", imgFocusHeight));
                image.appendChild(createProp("attr", "img.1.mode", "center"));
            }
        }

        return image;
    }
}
