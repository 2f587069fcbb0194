/*
 * Turns broadcasts that carry a "reason" extra into home-button callbacks: "homekey" means a press
 * and "recentapps" means a long press.
 */
package com.dalnorix.aaa.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class HomeListenReceiver extends BroadcastReceiver {
	private OnHomeBtnPressListener mOnHomeBtnPressListener;
	public void setOnHomeBtnPressListener(OnHomeBtnPressListener listener) {
		mOnHomeBtnPressListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String reason = intent.getStringExtra("reason");
		// Broadcasts with no reason, broadcasts that arrive before a listener is set, and any
		// other reason value are ignored.
		if (!TextUtils.isEmpty(reason) && mOnHomeBtnPressListener != null) {
			if ("homekey".equals(reason)) {
				mOnHomeBtnPressListener.onHomeBtnPress();
			} else if ("recentapps".equals(reason)) {
				mOnHomeBtnPressListener.onHomeBtnLongPress();
			}
		}
	}

	public interface OnHomeBtnPressListener {
		void onHomeBtnPress();
		void onHomeBtnLongPress();
	}

}
