/*
 * A detail-page report with event type collect_click for the given video, without an event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 详情页点击收藏
 */
public class DetailPageCollectClickDataNode extends MediaDataNode {
    public DetailPageCollectClickDataNode(XulDataNode dataNode) {
        super("detail", "collect_click", dataNode, null);
    }
}
