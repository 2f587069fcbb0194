// Stand-in for the XUL script engine's context (there is no script engine here).
package com.dalnorix.xul.Script;

public interface IScriptContext {
}
