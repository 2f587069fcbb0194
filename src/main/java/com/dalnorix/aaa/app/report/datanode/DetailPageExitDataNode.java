/*
 * A detail-page report with event type exit for the given video, without an event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 退出详情页
 */
public class DetailPageExitDataNode extends MediaDataNode {
    public DetailPageExitDataNode(XulDataNode dataNode) {
        super("detail", "exit", dataNode, null);
    }
}
