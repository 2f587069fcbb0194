// Stand-in for the XUL script engine's argument list (there is no script engine here).
package com.dalnorix.xul.Script;

public interface IScriptArguments {
	int size();

	String getString(int idx);

	IScriptableObject getScriptableObject(int idx);
}
