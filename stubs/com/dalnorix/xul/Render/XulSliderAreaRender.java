// Stand-in for the XUL engine's slider (scrolling) area render; the scroll position lives in
// XulSliderAreaWrapper.
package com.dalnorix.xul.Render;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulRenderContext;

public class XulSliderAreaRender extends XulAreaRender {
	public XulSliderAreaRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}
}
