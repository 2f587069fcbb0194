/*
 * A shift report for one player step of a video, with that step's event type and event time.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.xul.XulDataNode;

/**
 * 时移播放: one player step; the event type names the step, e.g. "play".
 */
public class PlayerTimeShiftDataNode extends MediaDataNode {
    public PlayerTimeShiftDataNode(XulDataNode dataNode, String eventType, String eventTime) {
        super("shift", eventType, dataNode, eventTime);
    }
}
