/*
 * Maps the area render type "custom-list-page-horizontal" to a subclass that keeps all of
 * ComponentListPageRender's behaviour, so such areas render as the base list page.
 */
package com.dalnorix.aaa.app.render.component;

import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

/**
 * 组件化框架水平列表
 */
public class ComponentListPageHorizontalRender extends ComponentListPageRender {

	public static final String RENDER_TYPE = "custom-list-page-horizontal";

	public static void register() {
		XulRenderFactory.registerBuilder("area", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				// This is checked only when JVM assertions are enabled; without them, a view that
				// is not a XulArea fails at the cast instead.
				assert view instanceof XulArea;
				return new ComponentListPageHorizontalRender(ctx, (XulArea) view);
			}
		});
	}

	public ComponentListPageHorizontalRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}
}
