/*
 * A page report. The event type starts empty and is changed through setEventType(); the page,
 * time, child type and source path fields are set directly.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * A page lifecycle step; the event type names the step, e.g. "page_created".
 */
public class PageEventDataNode extends BaseDataNode {
    @FieldMapping(name = "page_id")
    public String pageId;
    @FieldMapping(name = "event_time")
    public String eventTime;
    @FieldMapping(name = "event_type_child")
    public String eventTypeChild;
    @FieldMapping(name = "source_path")
    public String sourcePath;

    public PageEventDataNode() {
        super("page", "");
    }
}
