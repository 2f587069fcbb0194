// Stand-in for the XUL engine's layout helper: only the layout element type renders return.
package com.dalnorix.xul.Utils;

public class XulLayoutHelper {
	public interface ILayoutElement {
	}
}
