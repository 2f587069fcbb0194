// Stand-in for the XUL engine's render factory: keeps the builders renders register per view kind
// ("area"/"item") and type, and makes each view's render when the view model attaches the view.
package com.dalnorix.xul.Render;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;

import java.util.HashMap;

public class XulRenderFactory {
	private static final HashMap<String, RenderBuilder> _builders = new HashMap<String, RenderBuilder>();

	public static abstract class RenderBuilder {
		protected abstract XulViewRender createRender(XulRenderContext ctx, XulView view);
	}

	public static void registerBuilder(String viewType, String renderType, RenderBuilder builder) {
		synchronized (_builders) {
			_builders.put(viewType + ":" + renderType, builder);
		}
	}

	/** View-model plumbing: the registered render for the view's type, else a built-in one. */
	public static XulViewRender createRender(XulRenderContext ctx, XulView view) {
		String type = view.getType();
		boolean item = view instanceof XulItem;
		RenderBuilder builder;
		synchronized (_builders) {
			builder = _builders.get((item ? "item:" : "area:") + type);
		}
		XulViewRender render = builder == null ? null : builder.createRender(ctx, view);
		if (render != null) {
			return render;
		}
		if (item) {
			return "image".equals(type) ? new XulImageRender(ctx, (XulItem) view) : new XulViewRender(ctx, view);
		}
		XulArea area = (XulArea) view;
		if ("massive".equals(type)) {
			return new XulMassiveRender(ctx, area);
		}
		if ("slider".equals(type)) {
			return new XulSliderAreaRender(ctx, area);
		}
		if ("layer".equals(type)) {
			return new XulLayerRender(ctx, area);
		}
		return new XulAreaRender(ctx, area);
	}
}
