// Stand-in for the XUL engine's view render: the render object attached to a view. Lifecycle
// hooks and sizes are kept; drawing, layout and animation are no-ops.
package com.dalnorix.xul.Render;

import android.graphics.Rect;
import android.graphics.RectF;

import com.dalnorix.xul.Graphics.XulDC;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulTaskCollector;
import com.dalnorix.xul.XulView;

public class XulViewRender {
	protected XulRenderContext _ctx;
	protected XulView _view;
	protected Rect _rect = new Rect();
	protected Rect _padding = new Rect();
	protected int _screenX;
	protected int _screenY;
	protected float _scalarX = 1.0f;
	protected float _scalarY = 1.0f;
	protected float _scalarXAlign = 0.5f;
	protected float _scalarYAlign = 0.5f;
	protected Object _aniTransformer;
	protected int _aniTransformDuration;

	public XulViewRender(XulRenderContext ctx, XulView view) {
		_ctx = ctx;
		_view = view;
	}

	public XulView getView() {
		return _view;
	}

	public XulRenderContext getRenderContext() {
		return _ctx;
	}

	public void syncData() {
	}

	/** Called by the view model after the view's binding data was (re)applied. */
	public void resetBinding() {
	}

	/** Called when the view is removed or its page is destroyed. */
	public void destroy() {
	}

	public boolean collectPendingItems(XulTaskCollector collector) {
		return false;
	}

	protected boolean _isDataChanged() {
		return true;
	}

	protected boolean _isViewChanged() {
		return true;
	}

	protected boolean _isInvisible() {
		return "none".equals(_view.getStyleString("display"));
	}

	public void markDirtyView() {
	}

	public double getXScalar() {
		XulPage page = _view.getOwnerPage();
		return page == null ? 1.0 : page.getXScalar();
	}

	public double getYScalar() {
		XulPage page = _view.getOwnerPage();
		return page == null ? 1.0 : page.getYScalar();
	}

	/** The view's width in pixels; 0 when the layout leaves it unspecified. */
	public int getWidth() {
		int w = _view.getWidth();
		return w == Integer.MAX_VALUE ? 0 : (int) (w * getXScalar());
	}

	public int getHeight() {
		int h = _view.getHeight();
		return h == Integer.MAX_VALUE ? 0 : (int) (h * getYScalar());
	}

	public void draw(XulDC dc, Rect rect, int xBase, int yBase) {
	}

	public void addAnimation(Object animation) {
	}

	protected RectF getUpdateRect() {
		return new RectF(_rect);
	}

	protected void drawBackground(XulDC dc, Rect rect, int xBase, int yBase) {
	}

	protected void drawBorder(XulDC dc, Rect rect, int xBase, int yBase) {
	}
}
