/*
 * A vod report like PlayerDataNode that also sends the given page id, so the report says which
 * player page opened the video.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;
import com.dalnorix.xul.XulDataNode;

/**
 * 点播播放 opened, on the player page named.
 */
public class PlayerOpenDataNode extends PlayerDataNode {
    @FieldMapping(name = "page_id")
    private String pageId;

    public PlayerOpenDataNode(XulDataNode dataNode, String eventType, String pageId, String eventTime) {
        super(dataNode, eventType, eventTime);
        this.pageId = pageId;
    }
}
