// Stand-in for the XUL script engine's wrapped object (there is no script engine here).
package com.dalnorix.xul.Script;

public interface IScriptableObject {
	IScriptableObject getObjectValue();

	Object getUnwrappedObject();
}
