// Stand-in for the XUL script engine's marker of methods callable from layout scripts.
package com.dalnorix.xul.ScriptWrappr.Annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {
	String value();
}
