// Stand-in for the XUL app framework's data service: clauses built here are dispatched to the
// provider registered for their target, and the provider's operation is run with the callback.
package com.dalnorix.xulapp.model;

import android.os.Looper;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class XulDataService {
	private static final String TAG = "XulDataService";
	private static final int VERB_QUERY = 1;
	private static final int VERB_DELETE = 2;
	private static final int VERB_INSERT = 8;
	private static final int VERB_INVOKE = 16;

	private static final HashMap<String, ProviderEntry> _providers = new HashMap<String, ProviderEntry>();

	private static class ProviderEntry {
		final int verbs;
		final XulDataProvider provider;

		ProviderEntry(int verbs, XulDataProvider provider) {
			this.verbs = verbs;
			this.provider = provider;
		}
	}

	private final XulDataServiceContext _ctx = new XulDataServiceContext();
	/** Bumped by cancelClause; a clause issued under an older generation is cancelled. */
	private volatile int _generation;

	public static XulDataService obtainDataService() {
		return new XulDataService();
	}

	public static void registerDataProvider(String target, int verbs, XulDataProvider provider) {
		synchronized (_providers) {
			_providers.put(target, new ProviderEntry(verbs, provider));
		}
	}

	public QueryClause query(String target) {
		return new QueryClause(this, VERB_QUERY, target, null);
	}

	public InsertClause insert(String target) {
		return new InsertClause(this, VERB_INSERT, target, null);
	}

	public Clause delete(String target) {
		return new Clause(this, VERB_DELETE, target, null);
	}

	public Clause invoke(String target, String func) {
		return new Clause(this, VERB_INVOKE, target, func);
	}

	/** Drops the callbacks of every clause issued through this service so far. */
	public void cancelClause() {
		++_generation;
	}

	/** Called when the owning page is destroyed: nothing more is delivered through this service. */
	public void destroy() {
		cancelClause();
		_ctx.destroy();
	}

	private XulDataOperation run(Clause clause, XulDataCallback callback, boolean pull) {
		boolean main = Looper.myLooper() == Looper.getMainLooper();
		if (main) {
			XulDataServiceContext._providerCalls++;
		}
		try {
			return runProvider(clause, callback, pull);
		} finally {
			if (main) {
				XulDataServiceContext._providerCalls--;
			}
		}
	}

	private XulDataOperation runProvider(Clause clause, XulDataCallback callback, boolean pull) {
		clause._generation = _generation;
		ProviderEntry entry;
		synchronized (_providers) {
			entry = _providers.get(clause._target);
		}
		if (entry == null || (entry.verbs & clause._verb) == 0) {
			XulLog.w(TAG, "no provider for ", clause._target, " verb ", clause._verb);
			clause.setError(-1, "no provider for " + clause._target);
			_ctx.deliverError(callback, clause);
			return null;
		}
		XulClauseInfo info = new XulClauseInfo(clause);
		try {
			XulDataOperation op = pull ? entry.provider.execPullClause(_ctx, info) : entry.provider.execClause(_ctx, info);
			if (op == null) {
				_ctx.deliverError(callback, clause);
				return null;
			}
			clause._operation = op;
			if (pull && op instanceof XulPullDataCollection) {
				((XulPullDataCollection) op).pull(callback);
			} else {
				op.exec(callback);
			}
			return op;
		} catch (XulDataException e) {
			clause.setError(-1, e.getMessage());
			_ctx.deliverError(callback, clause);
			return null;
		}
	}

	public static class Clause {
		final XulDataService _service;
		final int _verb;
		final String _target;
		final String _func;
		final LinkedHashMap<String, String[]> _conditions = new LinkedHashMap<String, String[]>();
		final LinkedHashMap<String, String[]> _dataItems = new LinkedHashMap<String, String[]>();
		final ArrayList<Object> _values = new ArrayList<Object>();
		private String _whereKey;
		int _generation;
		XulDataOperation _operation;
		private int _error = -1;
		private String _message = "";

		Clause(XulDataService service, int verb, String target, String func) {
			_service = service;
			_verb = verb;
			_target = target;
			_func = func;
		}

		boolean isCancelled() {
			return _service != null && _service._generation != _generation;
		}

		public Clause where(String key) {
			_whereKey = key;
			return this;
		}

		public Clause is(String... values) {
			if (_whereKey != null) {
				_conditions.put(_whereKey, values == null ? new String[]{null} : values);
			}
			return this;
		}

		public Clause set(String key, String... values) {
			_dataItems.put(key, values == null ? new String[]{null} : values);
			return this;
		}

		Clause addValue(Object value) {
			_values.add(value);
			return this;
		}

		public Clause setError(int error) {
			_error = error;
			return this;
		}

		public Clause setError(int error, String message) {
			_error = error;
			_message = message;
			return this;
		}

		public int getError() {
			return _error;
		}

		public String getMessage() {
			return _message;
		}

		public XulDataOperation dataOperation() {
			return _operation;
		}

		public boolean exec(XulDataCallback callback) {
			return _service.run(this, callback, false) != null;
		}

		public XulPullDataCollection pull(XulDataCallback callback) {
			XulDataOperation op = _service.run(this, callback, true);
			return op instanceof XulPullDataCollection ? (XulPullDataCollection) op : null;
		}
	}

	public static class QueryClause extends Clause {
		QueryClause(XulDataService service, int verb, String target, String func) {
			super(service, verb, target, func);
		}

		@Override
		public QueryClause where(String key) {
			super.where(key);
			return this;
		}

		@Override
		public QueryClause is(String... values) {
			super.is(values);
			return this;
		}

		public QueryClause is(int value) {
			super.is(String.valueOf(value));
			return this;
		}
	}

	public static class InsertClause extends Clause {
		InsertClause(XulDataService service, int verb, String target, String func) {
			super(service, verb, target, func);
		}

		@Override
		public InsertClause where(String key) {
			super.where(key);
			return this;
		}

		@Override
		public InsertClause is(String... values) {
			super.is(values);
			return this;
		}

		@Override
		public InsertClause set(String key, String... values) {
			super.set(key, values);
			return this;
		}

		public InsertClause value(Object value) {
			addValue(value);
			return this;
		}
	}
}
