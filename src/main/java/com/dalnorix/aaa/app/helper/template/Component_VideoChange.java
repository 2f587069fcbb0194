/*
 * Builds a fixed 1169 by 696 video switch component and overrides how the template's items become
 * data. Each item that has an action becomes an item_play entry under a single sub_items node.
 */
package com.dalnorix.aaa.app.helper.template;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;

public class Component_VideoChange extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode component = super.createUI(itemData, pw, ph);
        component.setAttribute("height", 696);
        component.setAttribute("width", 1169);
        return component.setAttribute("type", "custom_video_change");
    }

    @Override
    protected XulDataNode buildTemplateData(XulDataNode dataNode, XulDataNode templateDataNode){
        //添加item项数据
        XulDataNode infoDataNode = dataNode.appendChild("sub_items");
        for(XulDataNode itemData = templateDataNode.getFirstChild(); itemData != null; itemData = itemData.getNext()){
            String action = itemData.getChildNodeValue("action");
            // Items with no action leave no entry behind.
            if(TextUtils.isEmpty(action)){
                continue;
            }
            XulDataNode argList = itemData.getChildNode("arg_list");

            XulDataNode itemPlay = infoDataNode.appendChild("item_play");
            itemPlay.appendChild("type", action);
            itemPlay.appendChild("desc", itemData.getAttributeValue("info"));

            // Walks the siblings starting at the first a child and keeps only those whose k is
            // name. Each such v is added twice: first with every hyphen removed, so a-b gives ab,
            // then as given.
            for(XulDataNode a = argList.getChildNode("a"); a != null; a = a.getNext()){
                String ak = a.getChildNodeValue("k");
                if("name".equals(ak)){
                    String av = a.getChildNodeValue("v");
                    itemPlay.appendChild(ak, av.replace("-", ""));
                    itemPlay.appendChild(ak, av);
                }
            }

            //builder data
            XulDataNode actionDataNode = itemPlay.appendChild("action");
            // The action node holds act plus the ext info built from a clone of the item's
            // arg_list.
            actionDataNode.appendChild("act", action);
            actionDataNode.appendChild(createExtInfo(itemData.getChildNode("arg_list").makeClone(), action));
        }

        return dataNode;
    }
}
