// Stand-in for the XUL app framework's HTTP-backed paged data source: each pull runs the
// subclass's HTTP task for the current page and delivers the page built from the reply.
package com.dalnorix.xulapp.model.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;
import com.dalnorix.xulapp.model.XulPullDataCollection;

import java.io.InputStream;

public class XulHttpPullDataCollection extends XulPullDataCollection {
	protected XulDataCallback _callback;
	protected int _curPageIdx;
	protected int _curPageSize;
	private final XulDataServiceContext _ctx;
	private final XulClauseInfo _clauseInfo;
	private final int _firstPageIdx;
	private boolean _finished;
	private XulHttpStack.XulHttpTask _task;

	public XulHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
		this(ctx, clauseInfo, 0, 20);
	}

	public XulHttpPullDataCollection(XulDataServiceContext ctx, XulClauseInfo clauseInfo, int pageIdx, int pageSize) {
		_ctx = ctx;
		_clauseInfo = clauseInfo;
		_firstPageIdx = pageIdx;
		_curPageIdx = pageIdx;
		_curPageSize = pageSize;
	}

	@Override
	public boolean exec(XulDataCallback callback) throws XulDataException {
		return pullPage(callback);
	}

	@Override
	public boolean pull(XulDataCallback callback) {
		return pullPage(callback);
	}

	@Override
	public boolean reset() {
		return reset(_firstPageIdx);
	}

	@Override
	public boolean reset(int pageIdx) {
		_curPageIdx = pageIdx;
		_finished = false;
		return true;
	}

	@Override
	public int pageSize() {
		return _curPageSize;
	}

	@Override
	public boolean cancel() {
		XulHttpStack.XulHttpTask task = _task;
		_task = null;
		if (task != null) {
			task.cancel();
		}
		return true;
	}

	private boolean pullPage(final XulDataCallback callback) {
		if (_finished) {
			return false;
		}
		_callback = callback;
		XulHttpStack.XulHttpTask task = createHttpTask(_curPageIdx, _curPageSize);
		if (task == null) {
			return false;
		}
		_task = task;
		task.get(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				if (_task == task) {
					_task = null;
				}
				XulDataService.Clause clause = _clauseInfo.getClause();
				if (response.code != 200 || response.data == null) {
					_ctx.deliverError(callback, clause);
					return 0;
				}
				XulDataNode result;
				try {
					result = buildResult(response.data);
				} catch (XulPullCollectionException e) {
					clause.setError(e._code, e.getMessage());
					_ctx.deliverError(callback, clause);
					return 0;
				}
				if (result != null) {
					deliverResult(_ctx, clause, result);
					++_curPageIdx;
				}
				return 0;
			}
		});
		return true;
	}

	protected XulHttpStack.XulHttpTask createHttpTask(int curPageIdx, int curPageSize) {
		return null;
	}

	protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
		return null;
	}

	protected void deliverResult(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataNode result) {
		ctx.deliverResult(_callback, clause, result);
	}

	/** Called by buildResult on the last page: later pulls return false. */
	protected void finishPullData() {
		_finished = true;
	}
}
