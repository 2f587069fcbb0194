// Stand-in for the XUL app framework's clause info: what a provider reads of a clause (verb,
// function, conditions, data items).
package com.dalnorix.xulapp.model;

public class XulClauseInfo {
	public static class Conditions {
		private final String[] _values;

		Conditions(String[] values) {
			_values = values;
		}

		public String getValue() {
			return _values.length == 0 ? null : _values[0];
		}

		public String[] getValues() {
			return _values;
		}

		public boolean hasMultiValues() {
			return _values.length > 1;
		}

		public boolean test(String value) {
			for (String v : _values) {
				if (v == null ? value == null : v.equals(value)) {
					return true;
				}
			}
			return false;
		}
	}

	private final XulDataService.Clause _clause;

	XulClauseInfo(XulDataService.Clause clause) {
		_clause = clause;
	}

	public XulDataService.Clause getClause() {
		return _clause;
	}

	public int getVerb() {
		return _clause._verb;
	}

	public String getFunc() {
		return _clause._func;
	}

	public Conditions getCondition(String key) {
		String[] values = _clause._conditions.get(key);
		return values == null ? null : new Conditions(values);
	}

	public String getConditionValue(String key) {
		Conditions conditions = getCondition(key);
		return conditions == null ? null : conditions.getValue();
	}

	public String getConditionValue(String key, String defValue) {
		String value = getConditionValue(key);
		return value == null ? defValue : value;
	}

	public String getDataItemString(String key) {
		String[] values = _clause._dataItems.get(key);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getDataItemStrings(String key) {
		return _clause._dataItems.get(key);
	}

	public Object getDataItemByType(Class<?> type) {
		for (Object value : _clause._values) {
			if (type.isInstance(value)) {
				return value;
			}
		}
		return null;
	}
}
