/*
 * Renders a "poster" item: an image item that can grow a description band below its content area.
 * syncTextInfo builds a second, multi-line text renderer from the desc-text attributes, and
 * syncData animates _expandDetail toward the scaled expand-desc height. draw paints that band
 * between the normal text and the border, while drawImage stretches image slot 0 and slots 5 and 6
 * down by the same height so they follow the band. The layout element keeps the content width at
 * or above 240 scaled pixels.
 */
package com.dalnorix.aaa.app.render;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.Graphics.XulDrawable;
import com.dalnorix.xul.Graphics.XulNinePatchDrawable;
import com.dalnorix.xul.Render.Drawer.XulDrawer;
import com.dalnorix.xul.Render.Effect.SimpleTransformAnimation;
import com.dalnorix.xul.Render.Text.XulSimpleTextRenderer;
import com.dalnorix.xul.Render.Text.XulTextRenderer;
import com.dalnorix.xul.Render.XulImageRender;
import com.dalnorix.xul.Render.XulRenderFactory;
import com.dalnorix.xul.Render.XulViewRender;
import com.dalnorix.xul.Utils.XulLayoutHelper;
import com.dalnorix.xul.XulItem;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulUtils;
import com.dalnorix.xul.XulView;

public class PosterRender extends XulImageRender {
	/**
	 * Description renderer, created on the first non-empty desc-text and kept afterwards; it is
	 * only emptied when the text goes away.
	 */
	XulTextRenderer _simpleTextRenderer;
	/**
	 * Current band height in scaled pixels; the animation writes intermediate values here, and
	 * zero or less hides the band.
	 */
	int _expandDetail = 0;
	SimpleTransformAnimation _expandDetailAnimation;

	public static void register() {
		XulRenderFactory.registerBuilder("item", "poster", new XulRenderFactory.RenderBuilder() {
			@Override
			protected XulViewRender createRender(XulRenderContext ctx, XulView view) {
				assert (view instanceof XulItem);
				return new PosterRender(ctx, (XulItem) view);
			}
		});
	}

	public PosterRender(XulRenderContext ctx, XulItem item) {
		super(ctx, item);
	}

	@Override
	protected void syncTextInfo(boolean recalAutoWrap) {
		if (!_isViewChanged()) {
			return;
		}
		super.syncTextInfo(recalAutoWrap);
		String descText = _item.getAttrString("desc-text");
		String descTextSize = _item.getAttrString("desc-text-size");
		String descTextColor = _item.getAttrString("desc-text-color");
		if (TextUtils.isEmpty(descText)) {
			// An existing renderer is cleared rather than dropped, so isEmpty() turns true and
			// both drawDetailText and drawImage stop using it.
			if (_simpleTextRenderer != null && !_simpleTextRenderer.isEmpty()) {
				_simpleTextRenderer.edit().setText(null).finish(false);
			}
		} else {
			if (_simpleTextRenderer == null) {
				_simpleTextRenderer = new XulSimpleTextRenderer(this);
			}
			Paint textPaint = this.getTextPaint();
			float xScalar = (float)getXScalar();
			// Color falls back to the main text color when desc-text-color is missing or not hex.
			// Size defaults to 0.8 of the main size: with a main size of 30 and xScalar 1.5 the
			// default is 30*0.8/1.5 = 16, scaled back to 24, while an explicit "20" gives 30.
			_simpleTextRenderer.edit()
					.setText(descText)
					.setMultiline(true)
					.setAutoWrap(true)
					.setDrawEllipsis(true)
					.setFontColor((int)XulUtils.tryParseHex(descTextColor, textPaint.getColor()))
					.setFontSize(XulUtils.tryParseFloat(descTextSize, textPaint.getTextSize() * 0.8f / xScalar) * xScalar)
					.finish(true);
		}
	}

	@Override
	public void syncData() {
		if (!_isViewChanged()) {
			return;
		}
		super.syncData();
		// expand-desc is in unscaled units; "40" with a Y scalar of 1.5 gives a target band height
		// of 60.
		int expandDesc = (int)(XulUtils.tryParseInt(_item.getAttrString("expand-desc"), 0) * getYScalar());
		if (_expandDetail != expandDesc) {
			if (_expandDetailAnimation == null) {
				// All three hooks go through _expandDetail, so the animation reads its start and
				// end from the field and writes each frame back into it.
				_expandDetailAnimation = new SimpleTransformAnimation(this) {
					@Override
					public void storeSrc() {
						_srcVal = _expandDetail;
					}

					@Override
					public void storeDest() {
						_destVal = _expandDetail;
					}

					@Override
					public void restoreValue() {
						_expandDetail = (int)_val;
					}
				};
			}
			_expandDetailAnimation.setTransformer(_aniTransformer);
			_expandDetailAnimation.prepareAnimation(_aniTransformDuration);
			// The field is set between prepareAnimation and startAnimation so that the two store
			// hooks, which read the same field, can see the old value and then the new one.
			_expandDetail = expandDesc;
			_expandDetailAnimation.startAnimation();
			_expandDetailAnimation.restoreSrcValue();
			addAnimation(_expandDetailAnimation);
			markDirtyView();
		}
	}

	@Override
	public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
		if (_isInvisible())
			return;
		// The border is painted last so it covers the description band.
		drawBackground(dc, rect, xBase, yBase);
		drawImages(dc, rect, xBase, yBase);
		drawText(dc, rect, xBase, yBase);
		// *** here add another text ***
		drawDetailText(dc, xBase, yBase);
		drawBorder(dc, rect, xBase, yBase);
	}

	protected void drawDetailText(XulDC dc, int xBase, int yBase) {
		if (_expandDetail <= 0 || _simpleTextRenderer == null || _simpleTextRenderer.isEmpty()) {
			return;
		}
		dc.save();

		Rect r = _rect;
		int viewRectHeight = XulUtils.calRectHeight(r);
		int viewRectWidth = XulUtils.calRectWidth(r);
		int x = _screenX + xBase + r.left;
		int y = _screenY + yBase + r.top;
		int left = x + _padding.left;
		int top = y + _padding.top;

		// Scales about the view's alignment point, and only when either scalar differs from 1 by
		// more than 0.001.
		if (Math.abs(_scalarX - 1) > 0.001f || Math.abs(_scalarY - 1) > 0.001f) {
			float xParam = viewRectWidth * _scalarXAlign;
			float yParam = viewRectHeight * _scalarYAlign;
			dc.scale(_scalarX, _scalarY, x + xParam, y + yParam);
		}

		dc.translate(left, top);

		int areaWidth = viewRectWidth - _padding.left - _padding.right;
		int areaHeight = viewRectHeight - _padding.top - _padding.bottom;

		float clipHeight = _scalarY * _expandDetail;
		// After the translate, the origin is the padded content corner, so the clip is the band
		// just below the content area: for a 200x300 rect with padding 10 on each side and a band
		// of 60, it spans y 280 to 340 and x 0 to 180.
		dc.clipRect(0, areaHeight, areaWidth, areaHeight + clipHeight);

		_simpleTextRenderer.drawText(dc, 0, areaHeight, areaWidth, _padding.top + areaHeight + clipHeight);

		dc.restore();
	}

	@Override
	protected void drawImage(XulDC dc, Paint paint, DrawableInfo imgInfo, XulDrawable bmp, XulDrawer drawer, int xBase, int yBase) {
		int idx = imgInfo.getIdx();
		boolean expandableDescText = _simpleTextRenderer != null && !_simpleTextRenderer.isEmpty();
		if (expandableDescText && _expandDetail > 0 && (idx == 5 || idx == 6)) {
			float expandHeight = _scalarY * _expandDetail;
			float imgHeight = _scalarY * imgInfo.getHeight();

			RectF updateRect = getUpdateRect();

			// The image keeps its own scaled height and ends at the old bottom; the bottom then
			// moves down by the band height, stretching the image over the band.
			updateRect.top = updateRect.bottom - imgHeight;
			updateRect.bottom += expandHeight;

			Paint defSolidPaint = XulRenderContext.getDefSolidPaint();
			defSolidPaint.setAlpha(255);
			drawer.draw(dc, bmp, updateRect, defSolidPaint);
		} else if (idx == 0) {
			float expandHeight = 0;
			if (expandableDescText) {
				expandHeight = _scalarY * _expandDetail;
			}
			RectF updateRect = getUpdateRect();
			updateRect.top += imgInfo.getPaddingTop() * _scalarY;
			// Subtracting (padding - expandHeight) raises the bottom by the scaled padding and
			// lowers it by the band height; with padding 10, scalar 1 and a band of 60, the bottom
			// moves 50 down.
			updateRect.bottom -= imgInfo.getPaddingBottom() * _scalarY - expandHeight;
			updateRect.left += imgInfo.getPaddingLeft() * _scalarX;
			updateRect.right -= imgInfo.getPaddingRight() * _scalarX;

			Paint defSolidPaint = XulRenderContext.getDefSolidPaint();
			defSolidPaint.setAlpha(255);

			// A nine-patch in slot 0 draws only its border, so the content and description stay
			// visible inside it.
			if (bmp instanceof XulNinePatchDrawable) {
				XulNinePatchDrawable ninePatchDrawable = (XulNinePatchDrawable) bmp;
				ninePatchDrawable.drawBorderOnly(dc.getCanvas(), null, updateRect, defSolidPaint);
			} else {
				drawer.draw(dc, bmp, updateRect, defSolidPaint);
			}
		} else {
			super.drawImage(dc, paint, imgInfo, bmp, drawer, xBase, yBase);
		}
	}

	@Override
	protected XulLayoutHelper.ILayoutElement createElement() {
		return new LayoutElement();
	}

	class LayoutElement extends XulImageRender.LayoutElement {
		/**
		 * Computed once, when the element is built, from the X scalar at that time.
		 */
		int minimumContentWidth = (int)(240 * getXScalar());
		LayoutElement() {
			super();
		}

		@Override
		public int getContentWidth() {
			int contentWidth = super.getContentWidth();

			// Content at or below the minimum reports the minimum, so a poster never lays out
			// narrower than it.
			if (contentWidth <= minimumContentWidth) {
				return minimumContentWidth;
			}
			return contentWidth;
		}
	}
}
