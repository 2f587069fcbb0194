/*
 * Turns an item description into the two XUL data trees a page needs. createData builds the item's
 * content (posters, name, and an action with its parsed arguments), while createUI builds the
 * positioned component node, sized as percentages of the parent's pixel width and height. Both
 * pass the item's arg_list through createExtInfo, which flattens k/v pairs, derives id keys and
 * serializes them into a semicolon string. parseExtInfo(String) and paresAction can read that
 * string back into nodes. createSelfData later takes the createData result and, for template-data
 * actions, adds sub_items built from extra data.
 */
package com.dalnorix.aaa.app.helper.template;

import android.text.TextUtils;

import com.dalnorix.aaa.app.provider.DataModelUtils;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseComponent implements ComponentIface {
    /**
     * Tag names passed to createProp for property nodes; subclasses use ATTR for attr nodes such
     * as test_data.
     */
    protected static final String ATTR = "attr";
    protected static final String NORMAL_ATTR = "normal_attr";
    protected static final String FOCUS_ATTR = "focus_attr";
    protected static final String STYLE = "style";
    protected static final String NORMAL_STYLE = "normal_style";
    protected static final String FOCUS_STYLE = "focus_style";
    /**
     * Layout k/v arguments, filled once by initLayoutArgList and kept for the life of this
     * instance.
     */
    protected Map<String, String> layoutArgList;

    @Override
    public XulDataNode createData(XulDataNode itemData) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("item");
        //图片
        dataNode.appendChild(createImgs(itemData));
        //title
        dataNode.appendChild("name", itemData.getAttributeValue("name"));
        //action
        XulDataNode actionDataNode = dataNode.appendChild("action");
        String actionValue = itemData.getChildNodeValue("action");
        actionDataNode.appendChild("act", actionValue);
        // ext_info is built here from the raw arg_list; createUI runs the same parsing again, so
        // each tree gets its own node.
        XulDataNode extArgNode = createExtInfo(itemData.getChildNode("arg_list"), actionValue);
        actionDataNode.appendChild(extArgNode);
        //action_loading
        XulDataNode xulDataNode = itemData.getChildNode("action_loading");
        // action_loading is carried over only when the source item has one.
        if (xulDataNode != null)
            dataNode.appendChild(xulDataNode);
        return dataNode;
    }

    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode dataNode = XulDataNode.obtainDataNode("component");
        // layout has to be present, because every coordinate getter reads attributes from it.
        XulDataNode layout = itemData.getChildNode("layout");
        //layout
        dataNode.setAttribute("x", getLayout_x(layout, pw));
        dataNode.setAttribute("y", getLayout_y(layout, ph));
        dataNode.setAttribute("width", getLayout_width(layout, pw));
        dataNode.setAttribute("height", getLayout_height(layout, ph));
        addLayout_extInfo(dataNode, layout);

        dataNode.setAttribute("class", "custom_component");
        //custom-action
        String uiAction = itemData.getChildNodeValue("action");
        XulDataNode extInfo = createExtInfo(itemData.getChildNode("arg_list"), uiAction);
        // Without an arg_list there is no ext_info, so no test_data attr is added; test_action is
        // added either way.
        if (extInfo != null) {
            XulDataNode customDataInfo = createProp(ATTR, "test_data", extInfo.getChildNodeValue("custom_data_info"));
            dataNode.appendChild(customDataInfo);
        }

        XulDataNode customAction = createProp(ATTR, "test_action", uiAction);
        dataNode.appendChild(customAction);
        return dataNode;
    }

    /**
     * Builds a posters node with a main image from img_default followed by a focus image from
     * img_focus.
     */
    static public XulDataNode createImgs(XulDataNode dataNode) {
        XulDataNode imgs = XulDataNode.obtainDataNode("posters");
        String img_default = dataNode.getAttributeValue("img_default");
        XulDataNode image = imgs.appendChild("image", img_default);
        image.setAttribute("type", "main");
        String img_focus = dataNode.getAttributeValue("img_focus");
        image = imgs.appendChild("image", img_focus);
        image.setAttribute("type", "focus");
        return imgs;
    }

    /**
     * Returns null when arg_list is null. Otherwise each arg's k/v pair becomes a child of
     * ext_info, then one id key is derived in priority order: video_id, then special_id, else a
     * category id.
     */
    static public XulDataNode createExtInfo(XulDataNode arg_list, String actionValue) {
        XulDataNode extInfo;
        if (arg_list == null) {
            extInfo = null;
        } else {
            extInfo = XulDataNode.obtainDataNode("ext_info");
            // Each arg node is expected to hold both a k and a v child; their values become the
            // child's name and value.
            for (XulDataNode argNode = arg_list.getFirstChild(); argNode != null; argNode = argNode.getNext()) {
                XulDataNode k = argNode.getChildNode("k");
                XulDataNode v = argNode.getChildNode("v");
                extInfo.appendChild(k.getValue(), v.getValue());
            }
            String videoId = extInfo.getChildNodeValue("video_id");
            String specialId = extInfo.getChildNodeValue("special_id");
            if (!TextUtils.isEmpty(videoId)) {
                String type = extInfo.getChildNodeValue("video_type");
                String index = extInfo.getChildNodeValue("video_index");
                if (TextUtils.isEmpty(type))
                    type = "0";
                // Example: video_id v1, video_type 1, video_index 3 forces index to 0, so
                // buildMediaId gets v1, 1, 0. With no type and no index, both become 0.
                if (TextUtils.isEmpty(index) || type.equals("1"))
                    index = "0";
                extInfo.appendChild("mediaId", DataModelUtils.buildMediaId(videoId, type, index));
            } else if (!TextUtils.isEmpty(specialId)) {
                extInfo.appendChild("specialId", specialId);
            } else {
                // With neither a video id nor a special id, the category kind comes from the
                // action: playback for m_open_playbill_page, live for the tstv and collect-channel
                // actions, vod otherwise.
                String mediaAssetId = extInfo.getChildNodeValue("media_asset_id");
                String categoryId = extInfo.getChildNodeValue("category_id");
                String type = "vod";
                if ("m_open_playbill_page".equals(actionValue)) {
                    type = "playback";
                } else if ("m_open_tstv_page".equals(actionValue) || "m_collect_channel".equals(actionValue)) {
                    type = "live";
                }
                extInfo.appendChild("categoryId", DataModelUtils.buildCategoryId(mediaAssetId, categoryId, type));
            }
            // templateDataId is added alongside whichever id key was derived above, built from
            // template_id and template_instance_id.
            String templateId = extInfo.getChildNodeValue("template_id");
            if (!TextUtils.isEmpty(templateId)) {
                extInfo.appendChild("templateDataId", DataModelUtils.buildTemplateDataId(extInfo.getChildNodeValue("template_id"), extInfo.getChildNodeValue("template_instance_id")));
            }
            // The clone is taken after the derived keys are added, so the string includes mediaId,
            // specialId or categoryId and templateDataId, but not custom_data_info itself.
            extInfo.appendChild("custom_data_info", parseExtInfo(extInfo.makeClone()));
        }
        return extInfo;
    }

    @Override
    public XulDataNode createSelfData(XulDataNode itemData, XulDataNode selfData) {
        if (itemData != null) {
            XulDataNode actionDataNode = itemData.getChildNode("action");
            if (actionDataNode == null) {
                itemData = null;
            } else {
                String action = actionDataNode.getChildNodeValue("act");
                if (TextUtils.isEmpty(action)) {
                    itemData = null;
                } else if ("m_open_template_data".equals(action)) {
                    if (selfData != null) {
                        itemData = buildTemplateData(itemData, selfData);
                    }
                }
            }
        }
        return itemData;
    }

    /**
     * Mutates and returns dataNode. It appends one sub_items node, then one item per selfData
     * child whose action is non-empty; children without an action are skipped. Each item's desc
     * comes from the info attribute.
     */
    protected XulDataNode buildTemplateData(XulDataNode dataNode, XulDataNode selfData) {
        XulDataNode infoDataNode = dataNode.appendChild("sub_items");
        for (XulDataNode itemData = selfData.getFirstChild(); itemData != null; itemData = itemData.getNext()) {
            String action = itemData.getChildNodeValue("action");
            if (!TextUtils.isEmpty(action)) {
                XulDataNode item = infoDataNode.appendChild("item");
                item.appendChild("type", action);
                item.appendChild(createImgs(itemData));
                item.appendChild("name", itemData.getAttributeValue("name"));
                item.appendChild("desc", itemData.getAttributeValue("info"));
                XulDataNode actionDataNode = item.appendChild("action");
                actionDataNode.appendChild("act", action);
                // Each child with an action is expected to carry an arg_list here.
                actionDataNode.appendChild(createExtInfo(itemData.getChildNode("arg_list").makeClone(), action));
            }
        }
        return dataNode;
    }

    /**
     * The ATTR parameter shadows the constant and names the node; e.g. createProp(ATTR,
     * "test_data", "a:1") yields an attr node named test_data with value a:1.
     */
    protected XulDataNode createProp(String ATTR, String name, String attr) {
        XulDataNode attrData = XulDataNode.obtainDataNode(ATTR);
        attrData.setValue(attr);
        attrData.setAttribute("name", name);
        return attrData;
    }

    /**
     * Reverses the custom_data_info string: turns an act name and a semicolon string into an
     * action node with act and ext_info children.
     */
    static public XulDataNode paresAction(String action, String info) {
        XulDataNode action_dataNode = XulDataNode.obtainDataNode("action");
        action_dataNode.appendChild("act", action);
        XulDataNode ext_infonode = parseExtInfo(info);
        action_dataNode.appendChild(ext_infonode);
        return action_dataNode;
    }

    /**
     * Serializes children as key:value joined by semicolons, skipping any info child; e.g.
     * video_id 5 and data a;b give video_id:5;data:a||b. Replacing the semicolons in data keeps
     * its own separators from splitting the pair.
     */
    static public String parseExtInfo(XulDataNode extInfo) {
        StringBuffer info = new StringBuffer("");
        for (XulDataNode dataNode = extInfo.getFirstChild(); dataNode != null; dataNode = dataNode.getNext()) {
            String key = dataNode.getName();
            if ("info".equals(key))
                continue;
            String val = dataNode.getValue();
            if ("data".equals(key) && !TextUtils.isEmpty(val)) {
                val = val.replaceAll(";", "||");
            }
            info.append(";").append(key).append(":").append(val);
        }
        String str = info.toString();
        // Strips the leading separator; with no children the result is an empty string.
        if (str.length() > 0)
            str = str.substring(1);
        return str;
    }

    /**
     * Splits on semicolons, then cuts each piece at its first colon, so b:2:3 gives key b with
     * value 2:3. Pieces with no colon, or that start with one, are skipped. The || in data values
     * is left as it is.
     */
    static public XulDataNode parseExtInfo(String str) {
        XulDataNode extInfo = XulDataNode.obtainDataNode("ext_info");
        if (!TextUtils.isEmpty(str)) {
            String[] strs = str.split(";");
            for (String s : strs) {
                int index = s.indexOf(":");
                if (index > 0) {
                    String key = s.substring(0, index);
                    String val = s.substring(index + 1);
                    extInfo.appendChild(key, val);
                }
            }
        }
        return extInfo;
    }

    static public int getLayout_x(XulDataNode layout, int pw) {
        String p_left_str = layout.getAttributeValue("p_left");
        double p_left = XulUtils.tryParseDouble(p_left_str, 0);
        // The cast truncates toward zero: pw 1000 with p_left 33.33 gives 333, and a missing or
        // non-numeric value gives 0. The other three getters follow the same rule.
        int x = (int) (pw * p_left / 100);
        return x;
    }

    static public int getLayout_y(XulDataNode layout, int ph) {
        String p_top_str = layout.getAttributeValue("p_top");
        double p_top = XulUtils.tryParseDouble(p_top_str, 0);
        int y = (int) (ph * p_top / 100);
        return y;
    }

    static public int getLayout_width(XulDataNode layout, int pw) {
        String p_width_str = layout.getAttributeValue("p_width");
        double p_width = XulUtils.tryParseDouble(p_width_str, 0);
        int width = (int) (pw * p_width / 100);
        return width;
    }

    static public int getLayout_height(XulDataNode layout, int ph) {
        String p_height_str = layout.getAttributeValue("p_height");
        double p_height = XulUtils.tryParseDouble(p_height_str, 0);
        int height = (int) (ph * p_height / 100);
        return height;
    }

    /**
     * Runs only once per instance: once the map exists, later calls ignore their item. Keys with
     * empty names are skipped, values are trimmed, missing values are stored as empty, and a
     * repeated key keeps its last value.
     */
    protected void initLayoutArgList(XulDataNode itemData) {
        if (layoutArgList == null) {
            layoutArgList = new HashMap<>();
            XulDataNode layout = itemData.getChildNode("layout");
            if (layout != null) {
                XulDataNode arg_list = layout.getChildNode("arg_list");
                if (arg_list != null) {
                    for (XulDataNode itemDataNode = arg_list.getFirstChild(); itemDataNode != null; itemDataNode = itemDataNode.getNext()) {
                        String k = itemDataNode.getChildNodeValue("k");
                        String v = itemDataNode.getChildNodeValue("v");
                        if (!TextUtils.isEmpty(k)) {
                            if (TextUtils.isEmpty(v))
                                v = "";
                            else
                                v = v.trim();
                            layoutArgList.put(k, v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the node found under arg_list and each sibling after it as k-to-v children of the
     * component; nothing is added when either argument is null.
     */
    protected void addLayout_extInfo(XulDataNode dataNode, XulDataNode layout) {
        if (dataNode != null && layout != null)
            for (XulDataNode node = layout.getChildNode("arg_list", "a"); node != null; node = node.getNext()) {
                dataNode.appendChild(node.getChildNodeValue("k"), node.getChildNodeValue("v"));
            }
    }
}
