// Stand-in for the XUL app framework's query scheduler: joins wrapped data callbacks and chains
// schedulers (a link with flag 0 stops after an error, any other flag goes on regardless).
package com.dalnorix.xulapp.model;

import com.dalnorix.xul.XulDataNode;

import java.util.ArrayList;

public class XulQueryScheduler {
	private final XulDataCallback _callback;
	private final ArrayList<XulQueryScheduler> _next = new ArrayList<XulQueryScheduler>();
	private final ArrayList<Integer> _nextFlags = new ArrayList<Integer>();
	private int _pending;
	private int _waiting;
	private boolean _armed;
	private boolean _blocked;
	private boolean _done;
	private boolean _failed;
	private XulDataService.Clause _clause;
	private int _errorCode;

	private XulQueryScheduler(XulDataCallback callback) {
		_callback = callback;
	}

	public static XulQueryScheduler create() {
		return new XulQueryScheduler(null);
	}

	public static XulQueryScheduler create(XulDataCallback callback) {
		return new XulQueryScheduler(callback);
	}

	/** A callback that forwards to callback and counts towards this scheduler's completion. */
	public XulDataCallback wrap(final XulDataCallback callback) {
		++_pending;
		return new XulDataCallback() {
			private boolean _finished;

			@Override
			public void onResult(XulDataService.Clause clause, int code, XulDataNode data) {
				if (callback != null) {
					callback.onResult(clause, code, data);
				}
				finish(clause, false, code);
			}

			@Override
			public void onError(XulDataService.Clause clause, int code) {
				if (callback != null) {
					callback.onError(clause, code);
				}
				finish(clause, true, code);
			}

			private void finish(XulDataService.Clause clause, boolean error, int code) {
				if (_finished) {
					return;
				}
				_finished = true;
				if (error && !_failed) {
					_failed = true;
					_clause = clause;
					_errorCode = code;
				} else if (_clause == null) {
					_clause = clause;
				}
				--_pending;
				check();
			}
		};
	}

	/** next runs once this scheduler and every other scheduler linked to next have finished. */
	public XulQueryScheduler schedule(XulQueryScheduler next, int flag) {
		if (_done) {
			next.predecessorDone(_failed, flag);
			return this;
		}
		++next._waiting;
		_next.add(next);
		_nextFlags.add(flag);
		return this;
	}

	public void exec() {
		_armed = true;
		check();
	}

	private void predecessorDone(boolean failed, int flag) {
		if (failed && flag == 0) {
			_blocked = true;
			return;
		}
		if (_waiting > 0) {
			--_waiting;
		}
		_armed = true;
		check();
	}

	private void check() {
		if (_done || _blocked || !_armed || _pending > 0 || _waiting > 0) {
			return;
		}
		_done = true;
		if (_callback != null) {
			if (_failed) {
				_callback.onError(_clause, _errorCode);
			} else {
				_callback.onResult(_clause, 0, null);
			}
		}
		for (int i = 0; i < _next.size(); i++) {
			_next.get(i).predecessorDone(_failed, _nextFlags.get(i));
		}
	}
}
