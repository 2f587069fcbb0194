/*
 * A view report with event type main_page_start whose loading_time field holds the load time
 * string exactly as given.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * How long the main page took to load.
 */
public class MainPageLoadTimeDataNode extends BaseDataNode {
    @FieldMapping(name = "loading_time")
    private String loadTime;

    public MainPageLoadTimeDataNode(String loadTime) {
        super("view", "main_page_start");
        this.loadTime = loadTime;
    }
}
