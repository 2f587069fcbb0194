// Stand-in for the XUL engine's external (native Android) view contract, implemented by the
// project's widgets and handed out by the render handler's createExternalView.
package com.dalnorix.xul;

import android.graphics.Rect;
import android.view.KeyEvent;

public interface IXulExternalView {
	void extMoveTo(int x, int y, int width, int height);

	void extMoveTo(Rect rect);

	boolean extOnKeyEvent(KeyEvent event);

	void extOnFocus();

	void extOnBlur();

	void extShow();

	void extHide();

	void extDestroy();

	String getAttr(String name, String defValue);

	boolean setAttr(String name, String value);

	void extSyncData();
}
