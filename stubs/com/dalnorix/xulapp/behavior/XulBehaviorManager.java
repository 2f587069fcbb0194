// Stand-in for the XUL app framework's behavior registry: behavior name -> factory.
package com.dalnorix.xulapp.behavior;

import com.dalnorix.xulapp.XulPresenter;

import java.util.HashMap;

public class XulBehaviorManager {
	public interface IBehaviorFactory {
		XulUiBehavior createBehavior(XulPresenter presenter);

		Class getBehaviorClass();
	}

	private static final HashMap<String, IBehaviorFactory> _factories = new HashMap<String, IBehaviorFactory>();

	public static synchronized void registerBehavior(String name, IBehaviorFactory factory) {
		_factories.put(name, factory);
	}

	public static synchronized Class obtainBehaviorClass(String name) {
		IBehaviorFactory factory = _factories.get(name);
		return factory == null ? null : factory.getBehaviorClass();
	}

	/** Used by the page host: a new behavior for the page, or null for an unknown name. */
	public static XulUiBehavior createBehavior(String name, XulPresenter presenter) {
		IBehaviorFactory factory;
		synchronized (XulBehaviorManager.class) {
			factory = _factories.get(name);
		}
		return factory == null ? null : factory.createBehavior(presenter);
	}
}
