/*
 * Gives the same output as PlayBackDataNode; it adds no fields and passes every argument through.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 回看播放 opened.
 */
public class PlayBackOpenDataNode extends PlayBackDataNode {
    public PlayBackOpenDataNode(XulDataNode dataNode, String eventType, String eventTime) {
        super(dataNode, eventType, eventTime);
    }
}
