/*
 * Registers and builds the "custom-scroll-horizontal-list" area render. Beyond its constructor and
 * factory registration, it adds nothing to `ComponentListRender`, so all list behavior comes from
 * that base class.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class ComponentScrollHorizontalListRender extends ComponentListRender implements ComponentRenderIface {

    public static final String RENDER_TYPE = "custom-scroll-horizontal-list";

    public ComponentScrollHorizontalListRender(XulRenderContext ctx, XulArea area) {
        super(ctx, area);
    }

    public static void register() {
        XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
            @Override
            protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
                assert view instanceof XulArea;
                return new ComponentScrollHorizontalListRender(ctx, (XulArea) view);
            }
        });
    }

}
