// Stand-in for the XUL engine's image drawer: nothing is drawn.
package com.dalnorix.xul.Render.Drawer;

import android.graphics.Paint;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;

public class XulDrawer {
	public void draw(XulDC dc, XulDrawable drawable, RectF dst, Paint paint) {
	}
}
