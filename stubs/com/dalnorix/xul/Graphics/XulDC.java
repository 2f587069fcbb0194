// Stand-in for the XUL engine's drawing context: nothing is drawn here.
package com.dalnorix.xul.Graphics;

import android.graphics.Canvas;

public class XulDC {
	private Canvas _canvas;

	public Canvas getCanvas() {
		return _canvas;
	}

	public int save() {
		return 0;
	}

	public void restore() {
	}

	public void translate(float dx, float dy) {
	}

	public void scale(float sx, float sy, float px, float py) {
	}

	public void clipRect(float left, float top, float right, float bottom) {
	}
}
