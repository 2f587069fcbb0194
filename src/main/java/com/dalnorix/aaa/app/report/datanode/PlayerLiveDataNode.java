/*
 * A live report for one player step of a video, with that step's event type and event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 直播播放: one player step; the event type names the step, e.g. "play".
 */
public class PlayerLiveDataNode extends MediaDataNode {
    public PlayerLiveDataNode(XulDataNode dataNode, String eventType, String eventTime) {
        super("live", eventType, dataNode, eventTime);
    }
}
