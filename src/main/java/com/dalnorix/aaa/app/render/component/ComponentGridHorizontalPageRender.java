/*
 * Registers the inherited list-page component render under a horizontal-grid type; all paging and
 * layout behaviour comes from ComponentListPageRender.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

public class ComponentGridHorizontalPageRender extends ComponentListPageRender {
	public static final String RENDER_TYPE = "custom-grid-page-horizontal";

	public ComponentGridHorizontalPageRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}

	public static void register() {
		// This literal is the same as RENDER_TYPE.
		XulRenderFactory.registerBuilder("area", "custom-grid-page-horizontal", new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulArea);
				return new ComponentGridHorizontalPageRender(ctx, (XulArea) view);
			}
		});
	}
}
