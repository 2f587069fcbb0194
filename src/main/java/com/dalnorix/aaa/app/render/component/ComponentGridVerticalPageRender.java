/*
 * Adds no behaviour to ComponentListPageRender and only maps the area render type
 * "custom-grid-page-vertical" to this subclass, so such areas get the base list-page rendering.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

/**
 * 垂直换行列表，单一级别结构
 */
public class ComponentGridVerticalPageRender extends ComponentListPageRender {
	public static final String RENDER_TYPE = "custom-grid-page-vertical";
	public ComponentGridVerticalPageRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}

	public static void register() {
		XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView area) {
				// The assert runs only when JVM assertions are enabled; otherwise a view that is
				// not a XulArea fails at the cast.
				assert area instanceof XulArea;
				return new ComponentGridVerticalPageRender(ctx, (XulArea)area);
			}
		});
	}
}
