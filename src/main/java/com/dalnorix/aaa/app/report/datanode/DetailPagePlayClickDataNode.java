/*
 * A detail-page report with event type play_click for the given video, without an event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 详情页点击播放
 */
public class DetailPagePlayClickDataNode extends MediaDataNode {
    public DetailPagePlayClickDataNode(XulDataNode dataNode) {
        super("detail", "play_click", dataNode, null);
    }
}
