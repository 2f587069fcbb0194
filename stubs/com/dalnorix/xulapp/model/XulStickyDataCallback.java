// Stand-in for the XUL app framework's sticky callback: collects callers of one shared run, hands
// them its outcome and replays that outcome to later callers.
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;

import java.util.ArrayList;

public class XulStickyDataCallback extends XulDataCallback {
	private static final int STATE_IDLE = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_DONE = 2;

	private int _state = STATE_IDLE;
	private final ArrayList<Caller> _callers = new ArrayList<Caller>();
	private boolean _failed;
	private XulDataNode _data;
	private int _error = -1;
	private String _message;

	private static class Caller {
		final XulDataServiceContext ctx;
		final XulDataService.Clause clause;
		final XulDataCallback callback;

		Caller(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
			this.ctx = ctx;
			this.clause = clause;
			this.callback = callback;
		}
	}

	/** 1: the caller is the first and must start the run; 0: queued behind a run; 2: replayed. */
	public int addCallback(XulDataServiceContext ctx, XulDataService.Clause clause, XulDataCallback callback) {
		Caller caller = new Caller(ctx, clause, callback);
		synchronized (this) {
			if (_state == STATE_DONE) {
				replay(caller);
				return 2;
			}
			_callers.add(caller);
			if (_state == STATE_IDLE) {
				_state = STATE_RUNNING;
				return 1;
			}
			return 0;
		}
	}

	@Override
	public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
		ArrayList<Caller> callers;
		synchronized (this) {
			_state = STATE_DONE;
			_failed = false;
			_data = data;
			callers = new ArrayList<Caller>(_callers);
			_callers.clear();
		}
		for (Caller caller : callers) {
			replay(caller);
		}
	}

	@Override
	public void onError(XulDataService.Clause clause, int code) {
		ArrayList<Caller> callers;
		synchronized (this) {
			_state = STATE_DONE;
			_failed = true;
			_data = null;
			_error = clause == null ? code : clause.getError();
			_message = clause == null ? null : clause.getMessage();
			callers = new ArrayList<Caller>(_callers);
			_callers.clear();
		}
		for (Caller caller : callers) {
			replay(caller);
		}
	}

	private void replay(Caller caller) {
		if (!_failed) {
			caller.ctx.deliverResult(caller.callback, caller.clause, _data);
			return;
		}
		if (caller.clause != null) {
			caller.clause.setError(_error, _message);
		}
		caller.ctx.deliverError(caller.callback, caller.clause);
	}
}
