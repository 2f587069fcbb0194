// Stand-in for the XUL engine's area render (base of the project's component renders).
package com.dalnorix.xul.Render;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;

public class XulAreaRender extends XulViewRender {
	protected XulArea _area;

	public XulAreaRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
		_area = area;
	}
}
