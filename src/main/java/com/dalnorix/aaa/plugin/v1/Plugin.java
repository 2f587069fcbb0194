package com.dalnorix.aaa.plugin.v1;

import com.dalnorix.aaa.app.AppBaseXulPlugin;
import com.dalnorix.xul.XulDataNode;

public class Plugin extends AppBaseXulPlugin {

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
