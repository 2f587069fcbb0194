// Stand-in for the XUL engine's massive (repeated list) area render. XulMassiveAreaWrapper keeps
// the items and calls onMassiveUpdated() after each syncContentView().
package com.dalnorix.xul.Render;

import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulRenderContext;

public class XulMassiveRender extends XulAreaRender {
	public XulMassiveRender(XulRenderContext ctx, XulArea area) {
		super(ctx, area);
	}

	public void onMassiveUpdated() {
	}

	public static abstract class DataItemIterator {
		public abstract void onDataItem(int idx, XulDataNode node);
	}
}
