/*
 * Reports a category list load time under "view"/"category_start", with a sub-type and source
 * path.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

public class VideoListLoadTimeDataNode extends BaseDataNode {
    @FieldMapping(name = "event_type_child")
    private String typeChild;
    @FieldMapping(name = "loading_time")
    private String loadTime;
    @FieldMapping(name = "source_path")
    private String sourcePath;
    /**
     * The load time arrives as a String, so its unit and format are set by the caller.
     */
    public VideoListLoadTimeDataNode( String child,  String time,  String path) {
        super("view", "category_start");
        typeChild = child;
        loadTime = time;
        sourcePath =path;
    }
}
