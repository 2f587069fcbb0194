// Stand-in for the XUL engine's property base (attribute or style of a view): name, value,
// binding and priority. A bound value (filled from binding data) hides the set value until the
// value is set again.
package com.dalnorix.xul.Prop;

import com.dalnorix.xul.Utils.XulPropParser;

public class XulProp {
	String _name;
	String _value;
	String _binding;
	String _bindValue;
	int _priority;

	XulProp(String name) {
		_name = name;
	}

	public void setPriority(int priority) {
		_priority = priority;
	}

	public void setValue(String value) {
		_value = value;
		_bindValue = null;
	}

	public void setBinding(String binding) {
		_binding = binding;
		_bindValue = null;
	}

	/** View-model plumbing: the binding selector, or null. */
	public String getBinding() {
		return _binding;
	}

	/** View-model plumbing: the value taken from binding data (null falls back to the set value). */
	public void setBindingValue(String value) {
		_bindValue = value;
	}

	public String getStringValue() {
		return _bindValue != null ? _bindValue : _value;
	}

	/** padding/margin, padding-* / margin-*, font-size, font-color and background-color are parsed; other props give their string. */
	public Object getParsedValue() {
		String v = getStringValue();
		String n = _name == null ? "" : _name;
		if ("padding".equals(n) || "margin".equals(n)) {
			XulPropParser.xulParsedProp_PaddingMargin pm = new XulPropParser.xulParsedProp_PaddingMargin();
			String[] parts = v == null ? new String[0] : v.split(",");
			int[] vals = new int[4];
			for (int i = 0; i < 4; i++) {
				vals[i] = parts.length == 1 ? toInt(parts[0]) : (i < parts.length ? toInt(parts[i]) : 0);
			}
			pm.left = vals[0];
			pm.top = vals[1];
			pm.right = vals[2];
			pm.bottom = vals[3];
			return pm;
		}
		if (n.startsWith("padding-") || n.startsWith("margin-")) {
			XulPropParser.xulParsedStyle_PaddingMarginVal pv = new XulPropParser.xulParsedStyle_PaddingMarginVal();
			pv.val = toInt(v);
			return pv;
		}
		if ("font-size".equals(n)) {
			XulPropParser.xulParsedStyle_FontSize fs = new XulPropParser.xulParsedStyle_FontSize();
			try {
				fs.val = Double.parseDouble(v.trim());
			} catch (Exception e) {
				fs.val = 0;
			}
			return fs;
		}
		if ("font-color".equals(n)) {
			XulPropParser.xulParsedStyle_FontColor fc = new XulPropParser.xulParsedStyle_FontColor();
			fc.val = toColor(v);
			return fc;
		}
		if ("background-color".equals(n)) {
			XulPropParser.xulParsedStyle_BackgroundColor bc = new XulPropParser.xulParsedStyle_BackgroundColor();
			bc.val = toColor(v);
			return bc;
		}
		return v;
	}

	private static int toInt(String s) {
		try {
			return (int) Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** "ff5c5b5b", "#5c5b5b" or "0x.."; six digits get an opaque alpha. */
	private static int toColor(String s) {
		if (s == null) {
			return 0;
		}
		String h = s.trim();
		if (h.startsWith("#")) {
			h = h.substring(1);
		} else if (h.startsWith("0x") || h.startsWith("0X")) {
			h = h.substring(2);
		}
		try {
			long c = Long.parseLong(h, 16);
			return (int) (h.length() <= 6 ? (c | 0xFF000000L) : c);
		} catch (Exception e) {
			return 0;
		}
	}
}
