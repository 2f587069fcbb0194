// Stand-in for the XUL engine's drawable: holds a bitmap (e.g. a QR image handed to
// XulWorker.addDrawableToCache); nothing is drawn.
package com.dalnorix.xul.Graphics;

import android.graphics.Bitmap;

public abstract class XulDrawable {
	protected Bitmap _bitmap;
	protected String _url;
	protected String _key;

	public static XulDrawable fromBitmap(Bitmap bmp, String url, String key) {
		XulDrawable d = new XulDrawable() {
		};
		d._bitmap = bmp;
		d._url = url;
		d._key = key;
		return d;
	}
}
