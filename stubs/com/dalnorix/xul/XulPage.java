// Stand-in for the XUL engine's page: the root of one page's view tree (page -> layout -> views),
// with the design size 1920x1080 and a scale of 1.
package com.dalnorix.xul;

public class XulPage extends XulArea {
	final XulRenderContext _ctx;
	XulLayout _layout;

	XulPage(XulRenderContext ctx) {
		super("page");
		_ctx = ctx;
	}

	public float getXScalar() {
		return (float) XulManager.getGlobalXScalar();
	}

	public float getYScalar() {
		return (float) XulManager.getGlobalYScalar();
	}

	public int getPageWidth() {
		return 1920;
	}

	public int getPageHeight() {
		return 1080;
	}

	/** Applies the bindings of the view and its children again (see XulRenderContext.refreshBinding). */
	public void rebindView(XulView view, Object actionCallback) {
		if (view != null && _ctx != null && view.getOwnerPage() == this) {
			_ctx.rebind(view);
		}
	}

	public void doLayout(int x, int y) {
	}

	/** Fires the actions the view declares for the event; false when it declares none. */
	public static boolean invokeAction(XulView view, String action) {
		XulRenderContext ctx = view == null ? null : view.ctx();
		return ctx != null && ctx.fireAction(view, action);
	}
}
