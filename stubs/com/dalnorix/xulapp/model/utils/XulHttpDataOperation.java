// Stand-in for the XUL app framework's single-shot HTTP data operation: runs the subclass's HTTP
// task and delivers the node built from the reply.
package com.dalnorix.xulapp.model.utils;

import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xulapp.http.XulHttpRequest;
import com.dalnorix.xulapp.http.XulHttpResponse;
import com.dalnorix.xulapp.http.XulHttpStack;
import com.dalnorix.xulapp.model.XulClauseInfo;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataException;
import com.dalnorix.xulapp.model.XulDataOperation;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulDataServiceContext;

import java.io.InputStream;

public class XulHttpDataOperation extends XulDataOperation {
	private final XulDataServiceContext _ctx;
	private final XulClauseInfo _clauseInfo;
	private XulHttpStack.XulHttpTask _task;

	public XulHttpDataOperation(XulDataServiceContext ctx, XulClauseInfo clauseInfo) {
		_ctx = ctx;
		_clauseInfo = clauseInfo;
	}

	@Override
	public boolean exec(final XulDataCallback callback) throws XulDataException {
		XulHttpStack.XulHttpTask task = createHttpTask();
		if (task == null) {
			return false;
		}
		_task = task;
		task.get(new XulHttpStack.XulHttpResponseHandler() {
			@Override
			public int onResult(XulHttpStack.XulHttpTask task, XulHttpRequest request, XulHttpResponse response) {
				_task = null;
				XulDataService.Clause clause = _clauseInfo.getClause();
				XulDataNode result = null;
				if (response.code == 200 && response.data != null) {
					try {
						result = buildResult(response.data);
					} catch (XulPullCollectionException e) {
						clause.setError(e._code, e.getMessage());
					}
				}
				if (result != null) {
					_ctx.deliverResult(callback, clause, result);
				} else {
					_ctx.deliverError(callback, clause);
				}
				return 0;
			}
		});
		return true;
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

	protected XulHttpStack.XulHttpTask createHttpTask() {
		return null;
	}

	protected XulDataNode buildResult(InputStream data) throws XulPullCollectionException {
		return null;
	}
}
