/*
 * A voda report for one playback step of a video, with that step's event type and event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 回看播放: one player step; the event type names the step, e.g. "play".
 */
public class PlayBackDataNode extends MediaDataNode {
    public PlayBackDataNode(XulDataNode dataNode, String eventType, String eventTime) {
        super("voda", eventType, dataNode, eventTime);
    }
}
