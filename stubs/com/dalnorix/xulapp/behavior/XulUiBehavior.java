// Stand-in for the XUL app framework's page behavior base: holds the presenter and the page's
// render context, runs action filters, passes keys to the page and keeps the page's data service.
package com.dalnorix.xulapp.behavior;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalnorix.xul.IXulExternalView;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulBaseActivity;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;

import java.util.concurrent.CopyOnWriteArrayList;

public class XulUiBehavior {
	public interface XulActionFilter {
		boolean accept(XulView view, String action, String type, String command, Object userdata);
	}

	public interface XulCancelable {
		void cancel();
	}

	public interface XulDataNodeHelper {
		XulDataNode getData(XulDataNode data);
	}

	protected XulPresenter _presenter;
	protected XulRenderContext _xulRenderContext;
	private XulDataService _dataService;
	private final CopyOnWriteArrayList<XulActionFilter> _actionFilters = new CopyOnWriteArrayList<XulActionFilter>();

	public XulUiBehavior(XulPresenter presenter) {
		_presenter = presenter;
	}

	/** The page's render context, taken from the presenter the first time it exists. */
	public XulRenderContext xulGetRenderContext() {
		if (_xulRenderContext == null && _presenter != null) {
			_xulRenderContext = _presenter.xulGetRenderContext();
		}
		return _xulRenderContext;
	}

	public FrameLayout xulGetRenderContextView() {
		if (_presenter instanceof XulBaseActivity) {
			return ((XulBaseActivity) _presenter).xulGetRenderContextView();
		}
		return null;
	}

	public XulDataService xulGetDataService() {
		if (_dataService == null) {
			_dataService = XulDataService.obtainDataService();
		}
		return _dataService;
	}

	public Bundle xulGetBehaviorParams() {
		return _presenter.xulGetBehaviorParams();
	}

	public String xulGetCurPageId() {
		return _presenter.xulGetCurPageId();
	}

	public String xulGetIntentPageId() {
		return _presenter.xulGetIntentPageId();
	}

	public Context getContext() {
		return _presenter.xulGetContext();
	}

	public void xulFinishActivity() {
		_presenter.xulDestroy();
	}

	public void xulAddActionFilter(XulActionFilter filter) {
		if (filter != null && !_actionFilters.contains(filter)) {
			_actionFilters.add(filter);
		}
	}

	public void xulDelActionFilter(XulActionFilter filter) {
		_actionFilters.remove(filter);
	}

	public View initRenderContextView(View contextView) {
		return contextView;
	}

	public IXulExternalView xulCreateExternalView(String cls, int x, int y, int w, int h, XulView view) {
		return null;
	}

	public void xulOnRenderCreated() {
	}

	public void xulOnRenderIsReady() {
	}

	public void xulOnStart() {
	}

	public void xulOnRestart() {
	}

	public void xulOnResume() {
	}

	public void xulOnPause() {
	}

	public void xulOnStop() {
	}

	public void xulOnDestroy() {
		if (_dataService != null) {
			_dataService.destroy();
		}
	}

	public boolean xulOnBackPressed() {
		return false;
	}

	/** Hands the key to the page; a focus move it causes is reported to xulOnFocusChanged. */
	public boolean xulOnDispatchKeyEvent(KeyEvent event) {
		XulRenderContext renderContext = xulGetRenderContext();
		if (renderContext == null) {
			return false;
		}
		XulLayout layout = renderContext.getLayout();
		XulView oldFocus = layout == null ? null : layout.getFocus();
		boolean handled = renderContext.onKeyEvent(event);
		XulView newFocus = layout == null ? null : layout.getFocus();
		if (oldFocus != newFocus) {
			xulOnFocusChanged(oldFocus, newFocus);
		}
		return handled;
	}

	protected void xulOnFocusChanged(XulView oldView, XulView newView) {
	}

	/** Page actions go to the action filters in turn until one consumes them. */
	public void xulDoAction(XulView view, String action, String type, String command, Object userdata) {
		for (XulActionFilter filter : _actionFilters) {
			if (filter.accept(view, action, type, command, userdata)) {
				return;
			}
		}
	}

	/**
	 * Fills a massive area with the first page (through helper) and keeps pulling further pages
	 * from dataSource into it while it holds fewer than maxItems items.
	 */
	public XulCancelable xulSyncMassiveData(final XulDataNodeHelper helper, XulView massiveView, final XulPullDataCollection dataSource, XulDataNode data, final int maxItems) {
		final XulMassiveAreaWrapper wrapper = XulMassiveAreaWrapper.fromXulView(massiveView);
		class MassiveSync extends XulDataCallback implements XulCancelable {
			boolean _cancelled;

			@Override
			public void cancel() {
				if (!_cancelled) {
					_cancelled = true;
					if (dataSource != null) {
						dataSource.cancel();
					}
				}
			}

			@Override
			public void onResult(XulDataService.Clause clause, int code, XulDataNode result) {
				sync(result);
			}

			void sync(XulDataNode result) {
				if (_cancelled || wrapper == null) {
					return;
				}
				if (helper != null && result != null) {
					result = helper.getData(result);
				}
				int oldNum = wrapper.itemNum();
				if (result != null) {
					XulDataNode next;
					for (XulDataNode item = result.getFirstChild(); item != null; item = next) {
						next = item.getNext();
						wrapper.addItem(item);
					}
					wrapper.syncContentView();
				}
				if (wrapper.itemNum() > oldNum && wrapper.itemNum() < maxItems && dataSource != null && !dataSource.pull(this)) {
					cancel();
				}
			}
		}
		MassiveSync sync = new MassiveSync();
		if (wrapper != null) {
			wrapper.clear();
		}
		sync.sync(data);
		return sync;
	}
}
