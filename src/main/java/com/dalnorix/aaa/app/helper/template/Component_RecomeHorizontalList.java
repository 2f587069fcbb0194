/*
 * Builds a horizontal recommendation list whose list type depends on the layout arg_list. It also
 * adds three display settings from that map to its data node.
 */
package com.dalnorix.aaa.app.helper.template;

import android.text.TextUtils;

import com.dalnorix.xul.XulDataNode;

public class Component_RecomeHorizontalList extends BaseComponent {
    @Override
    public XulDataNode createUI(XulDataNode itemData, int pw, int ph) {
        XulDataNode component = super.createUI(itemData, pw, ph);
        // initLayoutArgList fills the inherited layoutArgList map from itemData and has to run
        // before any lookup in it; createData calls it again for the same reason.
        initLayoutArgList(itemData);
        String posterListType = layoutArgList.get("poster_list_type");
        // Only marquee picks the looping scroll list; any other or missing value gives the tiled
        // paging list.
        if (!TextUtils.isEmpty(posterListType) && "marquee".equals(posterListType)){
            component.setAttribute("type", "custom-scroll-horizontal-list-loop");
        } else{
            component.setAttribute("type", "custom-list-page-horizontal-tiled");
        }
        component.setAttribute("width", "1920");
        component.setAttribute("height", "866");
        return component;
    }

    @Override
    public XulDataNode createData(XulDataNode itemData) {
        XulDataNode dataNode = super.createData(itemData);
        initLayoutArgList(itemData);
        dataNode.appendChild("title_is_show", layoutArgList.get("title_is_show"));
        dataNode.appendChild("summary_is_show", layoutArgList.get("summary_is_show"));
        dataNode.appendChild("recom_limits", layoutArgList.get("recom_limits"));
        return dataNode;
    }
}
