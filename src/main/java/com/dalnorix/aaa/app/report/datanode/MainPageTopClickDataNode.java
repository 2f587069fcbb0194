/*
 * A main_page report with event type top_click that records, as text, which top-bar item was
 * clicked.
 */
package com.dalnorix.aaa.app.report.datanode;

import com.dalnorix.aaa.app.report.FieldMapping;

/**
 * A click on the main page's top bar.
 */
public class MainPageTopClickDataNode extends BaseDataNode {
    @FieldMapping(name = "click_item")
    private String clickItem;

    public MainPageTopClickDataNode(String clickItem) {
        super("main_page", "top_click");
        this.clickItem = clickItem;
    }
}
