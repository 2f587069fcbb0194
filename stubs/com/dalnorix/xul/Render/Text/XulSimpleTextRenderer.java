// Stand-in for the XUL engine's simple text renderer (no drawing).
package com.dalnorix.xul.Render.Text;

import com.dalnorix.xul.Render.XulViewRender;

public class XulSimpleTextRenderer extends XulTextRenderer {
	public XulSimpleTextRenderer(XulViewRender render) {
		super(render);
	}
}
