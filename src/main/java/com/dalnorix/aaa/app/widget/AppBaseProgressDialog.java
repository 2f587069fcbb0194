/*
 * Progress dialog base that passes each key event through CustomKeyEvent.convert before normal
 * dispatch; unlike AppBaseDialog it reports nothing to the self-check hot-key listener.
 */
package com.dalnorix.aaa.app.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.config.CustomKeyEvent;

/**
 * @通用按键转换 <br>
 * {@link CustomKeyEvent#convert(KeyEvent)}
 */
public abstract class AppBaseProgressDialog extends ProgressDialog {

	public AppBaseProgressDialog(Context context) {
		super(context);
	}

	public AppBaseProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(CustomKeyEvent.convert(event));
	}

}
