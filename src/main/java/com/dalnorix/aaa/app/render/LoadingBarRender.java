/*
 * Registers a render builder for item views of type loading_bar and draws each one as its
 * background, then clipped images, then its border. setLoadingPos() stores a clamped fraction and
 * marks the view dirty only when that fraction changes. draw() uses the fraction to clip the width
 * of the image layer, so the background and border always show at full size.
 */
package com.dalnorix.aaa.app.render;

import android.graphics.Rect;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Render.XulImageRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

/**
 * Items of type "loading_bar": a progress bar. The item's images are drawn only over the share of
 * its width that setLoadingPos() gives, from the left.
 */
public class LoadingBarRender extends XulImageRender {
	public static final String RENDER_TYPE = "loading_bar";

	/**
	 * Starts at 0, so a new bar shows none of its images until a position is set.
	 */
	private float _loadingPos = 0;

	public static void register() {
		XulRenderFactory.registerBuilder("item", RENDER_TYPE, new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulItem);
				return new LoadingBarRender(ctx, (XulItem) view);
			}
		});
	}

	public LoadingBarRender(XulRenderContext ctx, XulItem item) {
		super(ctx, item);
	}

	/**
	 * pos is the fraction done, 0 to 1; values outside are clamped.
	 */
	public void setLoadingPos(float pos) {
		// Example: 1.4 becomes 1 and -0.2 becomes 0.
		float newPos = Math.max(0, Math.min(1, pos));
		// An unchanged value skips markDirtyView, so repeated calls with the same progress cause
		// no redraw.
		if (newPos != _loadingPos) {
			_loadingPos = newPos;
			markDirtyView();
		}
	}

	@Override
	public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
		if (_isInvisible()) {
			return;
		}
		drawBackground(dc, rect, xBase, yBase);
		Rect r = _rect;
		int x = _screenX + xBase + r.left;
		int y = _screenY + yBase + r.top;
		dc.save();
		// The clip is set at the bar's origin, then the images are drawn at their usual place.
		dc.translate(x, y);
		// Example: a bar 200 px wide at 0.25 clips to the 50 px at its left edge, at full height.
		dc.clipRect(0, 0, XulUtils.calRectWidth(r) * _loadingPos, XulUtils.calRectHeight(r));
		dc.translate(-x, -y);
		drawImages(dc, rect, xBase, yBase);
		dc.restore();
		drawBorder(dc, rect, xBase, yBase);
	}
}
