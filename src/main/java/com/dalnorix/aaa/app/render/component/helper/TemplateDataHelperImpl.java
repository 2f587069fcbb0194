/*
 * Serves template data straight from the given node without any query. dealLoadData passes the
 * result of makeClone on its sub_items child, or a new empty sub_items node, to the callback
 * synchronously. doPrefetch does nothing.
 */
package com.dalnorix.aaa.app.render.component.helper;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.model.XulDataService;

public class TemplateDataHelperImpl implements DataHelperFactory.DataHelperIface {
    @Override
    public void dealLoadData(DataHelperFactory.DataHelperCallback callback, XulDataNode dataNode) {
        if (callback == null || dataNode == null) {
            return;
        }
        XulDataNode subItems = dataNode.getChildNode("sub_items");
        if (subItems == null) {
            // A missing sub_items still produces a callback with an empty node, unlike the query
            // helpers, which stay silent.
            subItems = XulDataNode.obtainDataNode("sub_items");
        } else {
            subItems = subItems.makeClone();
        }
        callback.onLoadDataSuccess(subItems);
    }

    @Override
    public void doPrefetch(XulDataService dataService, XulView srcView, XulDataNode dataNode) {

    }
}
