// Stand-in for the XUL engine's nine-patch drawable: nothing is drawn.
package com.dalnorix.xul.Graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class XulNinePatchDrawable extends XulDrawable {
	public boolean drawBorderOnly(Canvas canvas, Rect src, RectF dst, Paint paint) {
		return false;
	}
}
