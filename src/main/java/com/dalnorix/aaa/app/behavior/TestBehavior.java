/*
 * A debug page behavior that is registered under NAME like the other pages. For big data it
 * reports itself as "page_payment" rather than PAGE_ID. For every XUL action, after the base
 * handling, it logs the arguments and shows the action name in a short toast. Its startup hook
 * does nothing.
 */
package com.dalnorix.aaa.app.behavior;

import android.widget.Toast;

import com.dalnorix.aaa.app.App;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.utils.XulLog;

/**
 * Debug behavior
 * Handler test page.
 */
public class TestBehavior extends BaseBehavior {
	private static final String TAG = TestBehavior.class.getSimpleName();

	public static final String NAME = "TestBehavior";
	public static final String PAGE_ID = "page_test";

	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter xulActivity) {
				return new TestBehavior(xulActivity);
			}

			@Override
			public Class getBehaviorClass() {
				return TestBehavior.class;
			}
		});
	}

	public TestBehavior(XulPresenter presenter) {
		super(presenter);
	}

	@Override
	protected void appOnStartUp(boolean isAuth) {

	}

	@Override
	protected XulDataNode prepareBigDataParams() {
		XulDataNode bigDataParams = XulDataNode.obtainDataNode("bigDataParams");
		// Both page_id and page_type are set to "page_payment", not to PAGE_ID.
		bigDataParams.appendChild("page_id", "page_payment");
		bigDataParams.appendChild("page_type", "page_payment");
		return bigDataParams;
	}

	@Override
	public void xulDoAction(XulView source, String action, String type, String command, Object userdata) {
		// The base class handles the action first; the log and toast then follow for each action,
		// whatever its type.
		super.xulDoAction(source, action, type, command, userdata);
		XulLog.d(TAG, String.format("DoAction: action=%s, type==%s, command=%s, userdata=%s",
				action, type, command, userdata));
		Toast.makeText(App.getAppContext(), action, Toast.LENGTH_SHORT).show();
	}
}
