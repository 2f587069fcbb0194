/*
 * A detail-page report with event type recommend_click for the given video, without an event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 详情页点击推荐
 */
public class DetailPageRecommendClickDataNode extends MediaDataNode {
    public DetailPageRecommendClickDataNode(XulDataNode dataNode) {
        super("detail", "recommend_click", dataNode, null);
    }
}
