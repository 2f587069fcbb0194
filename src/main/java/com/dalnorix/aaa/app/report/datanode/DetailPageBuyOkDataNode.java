/*
 * A detail-page report with event type buy_ok for the given video, without an event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 详情页订购成功
 */
public class DetailPageBuyOkDataNode extends MediaDataNode {
    public DetailPageBuyOkDataNode(XulDataNode dataNode) {
        super("detail", "buy_ok", dataNode, null);
    }
}
