// Stand-in for the XUL engine's image item render: drawing hooks are no-ops. Nothing is fetched:
// an image whose bound img.N takes a new non-empty address counts as loaded, and the item's
// "loadImageSuccess" actions fire afterwards on the main looper, as the engine's loader reports.
package com.dalnorix.xul.Render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Prop.XulAttr;
import com.dalnorix.xul.Render.Drawer.XulDrawer;
import com.dalnorix.xul.Utils.XulLayoutHelper;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;

import java.util.HashMap;

public class XulImageRender extends XulViewRender {
	protected XulItem _item;
	private Paint _textPaint;
	private final HashMap<String, String> _loaded = new HashMap<String, String>();

	public XulImageRender(XulRenderContext ctx, XulItem item) {
		super(ctx, item);
		_item = item;
	}

	@Override
	public void resetBinding() {
		for (int i = 0; i < 8; i++) {
			XulAttr img = _item.getAttr("img." + i);
			String url = img == null || img.getBinding() == null ? null : img.getStringValue();
			if (url == null || url.length() == 0) {
				_loaded.remove("img." + i);
			} else if (!url.equals(_loaded.put("img." + i, url))) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						XulPage.invokeAction(_item, "loadImageSuccess");
					}
				});
			}
		}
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
