/*
 * An empty serializable type with no fields, so it holds no state of its own.
 */
package com.dalnorix.aaa.app.appstore.data;

import java.io.Serializable;

/**
 * The app version a Version record refers to.
 */
public class AppVersion implements Serializable {

	private static final long serialVersionUID = 1L;
}
