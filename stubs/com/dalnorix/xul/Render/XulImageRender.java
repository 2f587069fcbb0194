// Stand-in for the XUL engine's image item render: drawing hooks are no-ops.
package com.dalnorix.xul.Render;

import android.graphics.Paint;
import android.graphics.Rect;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Render.Drawer.XulDrawer;
import com.dalnorix.xul.Utils.XulLayoutHelper;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;

public class XulImageRender extends XulViewRender {
	protected XulItem _item;
	private Paint _textPaint;

	public XulImageRender(XulRenderContext ctx, XulItem item) {
		super(ctx, item);
		_item = item;
	}

	protected XulLayoutHelper.ILayoutElement createElement() {
		return new LayoutElement();
	}

	protected void syncTextInfo(boolean recalAutoWrap) {
	}

	protected Paint getTextPaint() {
		if (_textPaint == null) {
			_textPaint = new Paint();
		}
		return _textPaint;
	}

	protected void drawImages(XulDC dc, Rect rect, int xBase, int yBase) {
	}

	protected void drawText(XulDC dc, Rect rect, int xBase, int yBase) {
	}

	protected void drawImage(XulDC dc, Paint paint, DrawableInfo imgInfo, XulDrawable bmp, XulDrawer drawer, int xBase, int yBase) {
	}

	public class LayoutElement implements XulLayoutHelper.ILayoutElement {
		public int getContentWidth() {
			return getWidth();
		}
	}

	public static class DrawableInfo {
		public int getIdx() {
			return 0;
		}

		public int getHeight() {
			return 0;
		}

		public int getPaddingTop() {
			return 0;
		}

		public int getPaddingBottom() {
			return 0;
		}

		public int getPaddingLeft() {
			return 0;
		}

		public int getPaddingRight() {
			return 0;
		}
	}
}
