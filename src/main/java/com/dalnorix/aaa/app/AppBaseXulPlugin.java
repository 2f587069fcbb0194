/*
 * Base for XUL plugins that opens a plugin's own page, with the page id prefixed by "plugin." and
 * the plugin name. The data node passed in is cloned first.
 */
package com.dalnorix.aaa.app;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.plugin.XulPlugin;

public abstract class AppBaseXulPlugin extends XulPlugin {
    public abstract void openPlugin(XulDataNode data_node);

    /**
     * Subclasses may override this to reshape the node; by default the page gets a clone, so edits
     * on the opened page leave the caller's node unchanged.
     */
    protected XulDataNode getRealDataNode(String pageId, XulDataNode data_node) {
        return data_node.makeClone();// 目前只做了clone
    }

    public void openPlugin(String pageId, XulDataNode data_node) {
        UiManager.openUiPage(getRealPageId(pageId),
                getRealDataNode(pageId, data_node));
    }

    /**
     * For a plugin named "foo" and pageId "list" the result is "plugin.foo_list".
     */
    private String getRealPageId(String pageId) {
        StringBuffer real = new StringBuffer("plugin.");
        real.append(getName()).append("_").append(pageId);
        return real.toString();
    }

}
