/*
 * Routes every key event through CustomKeyEvent.convert before normal dialog dispatch. On key-down
 * it also reports the converted key code to SelfCheckHotKeyListener.
 */
package com.dalnorix.aaa.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalnorix.aaa.app.config.CustomKeyEvent;
import com.dalnorix.selfcheck.SelfCheckHotKeyListener;

/**
 * @通用按键转换 <br>
 * {@link CustomKeyEvent#convert(KeyEvent)}
 */
public abstract class AppBaseDialog extends Dialog {

	public AppBaseDialog(Context context) {
		super(context);
	}

	public AppBaseDialog(Context context, int theme) {
		super(context, theme);
	}

	protected AppBaseDialog(Context context, boolean cancelable,
							DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Converting first means the hot-key listener and the superclass both see the converted
		// key, not the raw one from the device.
		event = CustomKeyEvent.convert(event);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			SelfCheckHotKeyListener.listenKeyInput(event.getKeyCode());
		}

		return super.dispatchKeyEvent(event);
	}
}
