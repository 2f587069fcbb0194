package com.dalnorix.aaa.plugin.v1;

import com.dalnorix.aaa.app.AppBaseXulPlugin;
import com.dalnorix.aaa.app.UiManager;
import com.dalnorix.xul.XulDataNode;

public class Plugin extends AppBaseXulPlugin {
    static {
        // The page openPlugin opens, with its layout from the plugin package.
        UiManager.addUiPage("plugin.v1_video_list", "plugin/v1/xul_layouts/xul_video_list_page.xml");
    }

    @Override
    public String getName() {
        return "v1";
    }

    @Override
    public void openPlugin(XulDataNode extra) {
        // Opens this plugin's "video_list" page and passes the caller's extra data through
        // unchanged.
        openPlugin("video_list", extra);
    }

}
