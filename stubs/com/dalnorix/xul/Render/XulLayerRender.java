// Stand-in for the XUL engine's layer area render (no drawing).
package com.dalnorix.xul.Render;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;

public class XulLayerRender extends XulAreaRender {
	public XulLayerRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}
}
