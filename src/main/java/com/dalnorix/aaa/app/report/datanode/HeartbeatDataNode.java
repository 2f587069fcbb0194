/*
 * A heartbeat report that carries only the common fields, with the given play state as its event
 * type.
 */
package com.dalnorix.aaa.app.report.datanode;

/**
 * The periodic sign of life; the event type is what is playing: view, vod, voda, live or shift.
 */
public class HeartbeatDataNode extends BaseDataNode {
    public HeartbeatDataNode(String playState) {
        super("heartbeat", playState);
    }
}
